package expo.modules.serlowrecorder

import android.Manifest
import android.app.Application
import android.media.MediaFormat
import android.os.Looper

import app.audio.DurationReader

import expo.modules.kotlin.AppContext

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.File

/**
 * Plays the parts around the module under Robolectric: the host's (it calls the declared functions
 * by name and keeps the events), the system's (it runs the service that `start` asks for, and
 * delivers the notification's stop action) and the device's (microphone and media player).
 */
class RecorderHost(samples: ShortArray) {
  val app: Application = RuntimeEnvironment.getApplication()
  val module = SerlowRecorderModule()
  val events = ArrayList<Pair<String, Map<String, Any?>?>>()
  private val microphone = Microphone(samples)
  private var service: ServiceController<RecorderService>? = null

  init {
    module.appContext = AppContext(app)
    module.eventListener = { name, body -> events += name to body }
    ShadowAudioRecord.setSourceProvider { microphone }
    // The device's AAC encoder: Robolectric's codec hands the PCM bytes on as frames.
    ShadowMediaCodec.addEncoder(
      MediaFormat.MIMETYPE_AUDIO_AAC,
      ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) }
    )
  }

  fun call(name: String, vararg args: Any?): Any? = module.callFunction(name, *args).also { idle() }

  @Suppress("UNCHECKED_CAST")
  fun callForMap(name: String, vararg args: Any?) = call(name, *args) as Map<String, Any?>

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** The system starts the service that `start` asked for. */
  fun startService() {
    val intent = checkNotNull(shadowOf(app).nextStartedService) { "No service was started." }
    service = Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
  }

  fun notification() = shadowOf(service!!.get()).lastForegroundNotification

  /** The user taps the notification's stop action. */
  fun tapStop() {
    val stop = shadowOf(notification().actions[0].actionIntent).savedIntent
    service!!.get().onStartCommand(stop, 0, 2)
    idle()
  }

  /** The microphone hears [ms] more; returns once the recording has taken it all in. */
  fun speak(ms: Int) {
    microphone.release(ms * 16)
    while (!microphone.drained) Thread.sleep(2)
    idle()
  }

  /** The microphone's next read takes [ms]. */
  fun stall(ms: Long) {
    microphone.stall = ms
  }

  /** The media player learns each file's duration. */
  fun learnDurations(files: List<File>) {
    for (file in files) {
      val ms = DurationReader.durationMs(file, RecordingSession.SAMPLE_RATE).toInt()
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(ms, 0))
    }
  }

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second.orEmpty() }

  /** Hands out the samples it is let hear, over and over, and then hears nothing until let again. */
  private class Microphone(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    private var released = 0L
    private var position = 0L

    /** True once a read found nothing left: the recording has handled every sample before it. */
    @Volatile var drained = true
    @Volatile var stall = 0L

    @Synchronized
    fun release(count: Int) {
      released += count
      drained = false
    }

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
      if (stall > 0) Thread.sleep(stall).also { stall = 0 }
      val count = synchronized(this) {
        val count = minOf(size.toLong(), released - position).toInt()
        for (i in 0 until count) data[offset + i] = samples[((position + i) % samples.size).toInt()]
        position += count
        if (count == 0) drained = true
        count
      }
      if (count == 0) Thread.sleep(2)
      return count
    }
  }
}
