package expo.modules.serlowrecorder

import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The README's start command: runs the recorder module as its host would, with the microphone
 * hearing a 16 kHz mono 16-bit WAV file (-Dwav=…), writes into -Dout=… and prints every result and
 * event. Not a test: surefire runs it only when named with -Dtest=RecorderExample.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
  private var levels = 0

  @Test
  fun run() {
    val wav = File(checkNotNull(System.getProperty("wav")) { "Name a 16 kHz mono 16-bit WAV file with -Dwav=…" })
    val out = File(System.getProperty("out", "target/example")).absoluteFile.apply { deleteRecursively() }
    val host = RecorderHost(readSamples(wav))
    host.module.eventListener = { name, body ->
      // The level comes ten times a second: every tenth is shown.
      if (name != "onLevel" || levels++ % 10 == 0) println("  event $name $body")
    }
    fun call(name: String, vararg args: Any?) = println("$name → ${host.call(name, *args)}")

    call("getPermission")
    host.grantMicrophone()
    call("requestPermission")
    val recording = File(out, "recording")
    call("start", "Example", recording.path, 2, 1.0, 2.0)
    host.startService()
    println("notification: ${host.notification().extras.getString("android.title")} / ${host.notification().extras.getString("android.text")}")
    host.speak(3000)
    call("highlight", "first")
    call("status")
    call("pause")
    call("status")
    call("resume")
    host.speak(2500)
    call("highlight", "second")
    host.speak(500)
    call("stop")

    call("start", "Second", File(out, "second").path, 2, 1.0, 2.0)
    host.startService()
    host.speak(1500)
    println("the notification's stop action")
    host.tapStop()

    val segments = recording.listFiles { f -> f.name.startsWith("seg-") }!!.sorted()
    call("repair", recording.path)
    call("cutWav", segments.map { it.path }, 1000.0, 4000.0, File(out, "cut.wav").path)
    call("encode", segments.map { it.path }, 1000.0, 4000.0, File(out, "cut.aac").path)
    host.learnDurations(segments)
    call("play", segments.map { it.path }, 1500.0, 3000.0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    call("stopPlayback")
    println("destroy")
    host.module.destroy()

    println("files written:")
    out.walk().filter { it.isFile }.sorted().forEach { println("  ${it.relativeTo(out)} ${it.length()} bytes") }
  }

  /** The samples of the WAV's data chunk. */
  private fun readSamples(wav: File): ShortArray {
    val bytes = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.getShort(22).toInt() == 1 && bytes.getInt(24) == 16000 && bytes.getShort(34).toInt() == 16) {
      "$wav is not 16 kHz mono 16-bit."
    }
    var at = 12
    while (String(bytes.array(), at, 4) != "data") at += 8 + bytes.getInt(at + 4)
    val samples = ShortArray(bytes.getInt(at + 4) / 2)
    bytes.position(at + 8)
    bytes.asShortBuffer().get(samples)
    return samples
  }
}
