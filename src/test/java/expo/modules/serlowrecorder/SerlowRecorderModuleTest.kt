/*
 * Runs the recorder module under Robolectric through RecorderHost, calling functions by name and
 * checking results, events, service start and stop, and the files left in a temporary folder. Each
 * test gets a new host whose microphone repeats a 1600-sample pattern and hands out only what
 * speak releases, so recorded durations follow exactly from the speak calls. tearDown destroys the
 * module so that no recording or playback outlives its test.
 */
package expo.modules.serlowrecorder

import android.os.Looper

import app.audio.DurationReader

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SerlowRecorderModuleTest {
  @get:Rule val folder = TemporaryFolder()

  private lateinit var host: RecorderHost
  private lateinit var dir: File

  @Before
  fun setUp() {
    // Values -100 to 99 repeat every 200 samples; at 16 samples a millisecond, the 1600 samples
    // last 100 ms.
    host = RecorderHost(ShortArray(1600) { (it % 200 - 100).toShort() })
    dir = folder.newFolder("rec")
  }

  @After
  fun tearDown() = host.module.destroy()

  @Test
  fun permissionIsReadAndAskedFor() {
    assertEquals("denied", host.callForMap("getPermission")["status"])
    host.grantMicrophone()
    assertEquals(true, host.callForMap("requestPermission")["granted"])
  }

  @Test
  fun startIsRefusedWithoutPermission() {
    // Without a granted microphone permission, start throws before any service is asked for.
    val error = assertThrows(IllegalStateException::class.java) { host.call("start", "Walk", dir.path, 1, 0.5, 1.0) }
    assertEquals("Serlow does not have the microphone permission.", error.message)
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test
  fun recordsSegmentsHighlightsPauseAndStop() {
    host.grantMicrophone()
    // With these arguments the test expects 1000 ms segments, a 500 ms pre-roll and clips that end
    // 1000 ms after the highlight.
    assertTrue(host.callForMap("start", "Walk", dir.path, 1, 0.5, 1.0)["startedAt"] as Double > 0)
    host.startService()
    assertEquals("Walk", host.notification().extras.getString("android.text"))
    assertThrows(IllegalStateException::class.java) { host.call("start", "Again", dir.path, 1, 0.5, 1.0) }

    // speak releases 1500 × 16 = 24000 samples and waits until the recording has read them all, so
    // the elapsed time is exact.
    host.speak(1500)
    assertEquals(mapOf("atMs" to 1500.0, "preMs" to 500.0), host.call("highlight", "a"))
    assertEquals(mapOf("state" to "recording", "elapsedMs" to 1500.0, "pendingHighlights" to 1), host.call("status"))
    host.speak(1000)
    // The clip event comes only once the recording reaches endMs 2500, after the 1000 ms more
    // spoken here.
    assertEquals(
      listOf(mapOf("id" to "a", "file" to "hl-a.wav", "atMs" to 1500.0, "startMs" to 1000.0, "endMs" to 2500.0)),
      host.eventsNamed("onHighlight")
    )
    // Pre-roll and clip: 0.5 s + 1 s.
    assertEquals(1500L, DurationReader.durationMs(File(dir, "hl-a.wav"), 16000))

    host.call("pause")
    assertEquals("paused", host.callForMap("status")["state"])
    host.call("resume")
    host.speak(500)
    host.call("highlight", "b")
    // Spoken before stop: 1500 + 1000 + 500 = 3000 ms; nothing is spoken during the pause.
    val summary = host.callForMap("stop")

    val second = mapOf("durationMs" to 1000.0)
    assertEquals(3000.0, summary["durationMs"])
    // All three segments are a full 1000 ms, so the pause at 2500 ms does not start a new one and
    // the third holds 500 ms from each side of it.
    assertEquals(
      listOf("seg-0001.wav", "seg-0002.wav", "seg-0003.wav").map { mapOf("name" to it) + second },
      summary["segments"]
    )
    assertEquals(listOf("seg-0001.wav", "seg-0002.wav", "seg-0003.wav"), host.eventsNamed("onSegment").map { it["file"] })
    assertEquals(
      listOf("recording" to null, "paused" to "user", "recording" to null),
      host.eventsNamed("onState").map { it["state"] to it["reason"] }
    )
    assertTrue(host.eventsNamed("onLevel").isNotEmpty())
    // The highlight still open at stop holds its pre-roll alone.
    assertEquals(500L, DurationReader.durationMs(File(dir, "hl-b.wav"), 16000))
    assertEquals(RecorderService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    assertEquals("idle", host.callForMap("status")["state"])
    // Once idle, highlight and stop return null instead of throwing.
    assertNull(host.call("highlight", "c"))
    assertNull(host.call("stop"))
  }

  @Test
  fun notificationStopEndsTheRecording() {
    host.grantMicrophone()
    // With 30 here instead of 1, the 700 ms stay in one segment.
    host.call("start", "Walk", dir.path, 30, 0.0, 1.0)
    host.startService()
    host.speak(700)
    host.tapStop()

    val stopped = host.eventsNamed("onState").last()
    assertEquals("stopped", stopped["state"])
    assertEquals("notification", stopped["reason"])
    assertEquals(
      mapOf("durationMs" to 700.0, "segments" to listOf(mapOf("name" to "seg-0001.wav", "durationMs" to 700.0))),
      stopped["summary"]
    )
    assertEquals("idle", host.callForMap("status")["state"])

    // The notification's stop comes while a JavaScript stop still waits for the microphone.
    host.call("start", "Walk", dir.path, 30, 0.0, 1.0)
    host.startService()
    host.speak(100)
    // The next microphone read sleeps 500 ms, which holds the JavaScript stop in the stopping
    // state long enough for the tap below to arrive.
    host.stall(500)
    var summary: Any? = null
    val javaScript = Thread { summary = host.module.callFunction("stop") }.apply { start() }
    // Polls until stop has begun, or gives up if its thread has already ended.
    while (javaScript.isAlive && host.callForMap("status")["state"] != "stopping") Thread.sleep(1)
    host.tapStop()
    javaScript.join()
    assertEquals(100.0, (summary as Map<*, *>)["durationMs"])
    // The tap during stopping adds no second notification stop; the only one is the first
    // recording's.
    assertEquals(1, host.eventsNamed("onState").count { it["reason"] == "notification" })
  }

  @Test
  fun repairSetsHeadersFromTheDataThere() {
    val cutOff = File(dir, "seg-0002.wav")
    DurationReader.writeWav(File(dir, "seg-0001.wav"), ShortArray(16000), 16000)
    // The second segment's header stays at 8000 samples while 16000 extra bytes follow, as in a
    // recording cut off before close.
    DurationReader.writeWav(cutOff, ShortArray(8000), 16000)
    RandomAccessFile(cutOff, "rw").use { it.setLength(it.length() + 16000) }
    File(dir, "hl-a.wav").writeText("not a segment")

    val listed = host.callForMap("repair", "file://" + dir.path)

    assertEquals(2000.0, listed["durationMs"])
    assertEquals(
      listOf(mapOf("name" to "seg-0001.wav", "durationMs" to 1000.0), mapOf("name" to "seg-0002.wav", "durationMs" to 1000.0)),
      listed["segments"]
    )
    // 32000 data bytes, 16000 of them added, give a RIFF size of 32000 + 36 and a data size of
    // 32000.
    assertEquals(32036, header(cutOff).getInt(4))
    assertEquals(32000, header(cutOff).getInt(40))
  }

  @Test
  fun cutWavRaisesQuietAudioAcrossSegments() {
    val paths = quietSegments()
    val out = File(dir, "cut/part.wav")

    val cut = host.callForMap("cutWav", paths, 500.0, 1500.0, out.path)

    // 500 to 1500 ms is 16000 samples, or 32000 bytes plus the 44-byte header; gain 8 lifts the
    // peak of 1000 to 8000.
    assertEquals(mapOf("bytes" to 32044.0, "durationMs" to 1000.0, "gain" to 8.0), cut)
    val samples = ByteBuffer.wrap(out.readBytes(), 44, 8).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // Sample 8000 is even, so the cut starts on +1000, which is raised to 8000.
    assertArrayEquals(shortArrayOf(8000, -8000, 8000, -8000), ShortArray(4).also { samples.get(it) })
    assertRangeErrors("cutWav", "cut", paths)
  }

  @Test
  fun encodeWritesAdtsFrames() {
    val paths = quietSegments()
    val out = File(dir, "part.aac")

    val encoded = host.callForMap("encode", paths, 0.0, 2000.0, out.path)

    assertEquals(2000.0, encoded["durationMs"])
    assertEquals(out.length().toDouble(), encoded["bytes"])
    val bytes = out.readBytes()
    var at = 0
    var frames = 0
    while (at < bytes.size) {
      assertEquals(0xFFF1, (bytes[at].toInt() and 0xFF shl 8) or (bytes[at + 1].toInt() and 0xFF))
      // This reads the 13-bit ADTS frame length from the low 2 bits of byte 3, all of byte 4 and
      // the top 3 bits of byte 5; the length includes the header, so adding it lands on the next
      // frame.
      at += (bytes[at + 3].toInt() and 3 shl 11) or (bytes[at + 4].toInt() and 0xFF shl 3) or (bytes[at + 5].toInt() and 0xFF shr 5)
      frames++
    }
    // The frames must tile the file exactly, with no partial frame at the end.
    assertEquals(bytes.size, at)
    assertTrue(frames > 1)
    assertRangeErrors("encode", "encode", paths)
  }

  @Test
  fun playsSegmentsAsOneTrackAndStops() {
    val paths = quietSegments()
    host.learnDurations(paths.map(::File))
    val main = shadowOf(Looper.getMainLooper())

    host.call("play", paths, 500.0, null)
    main.idleFor(Duration.ofMillis(700))
    val positions = host.eventsNamed("onPlayback").map { it["positionMs"] as Double }
    assertEquals(500.0, positions.first(), 0.0)
    // The second file's position counts on from the first's duration.
    assertTrue(positions.last() in 1100.0..1200.0)

    host.call("stopPlayback")
    assertEquals(mapOf("positionMs" to 0.0, "playing" to false), host.eventsNamed("onPlayback").last())

    // With an end at 300 ms, playback ends by itself within the 500 ms idled and sends the same
    // report as a stop.
    host.call("play", paths, 0.0, 300.0)
    main.idleFor(Duration.ofMillis(500))
    assertEquals(mapOf("positionMs" to 0.0, "playing" to false), host.eventsNamed("onPlayback").last())

    val error = assertThrows(IllegalStateException::class.java) { host.call("play", listOf(File(dir, "gone.wav").path), 0.0, null) }
    assertEquals("That audio is not on this phone any more.", error.message)
  }

  @Test
  fun destroyStopsPlaybackAndFinishesTheRecording() {
    val paths = quietSegments()
    host.learnDurations(paths.map(::File))
    host.call("play", paths, 0.0, null)
    host.grantMicrophone()
    host.call("start", "Walk", dir.path, 30, 0.0, 1.0)
    host.startService()
    host.speak(300)

    // Destroy alone must stop playback, finish the segment and stop the service.
    host.module.destroy()

    assertEquals(mapOf("positionMs" to 0.0, "playing" to false), host.eventsNamed("onPlayback").last())
    // 300 ms at 16 kHz is 4800 samples, so the header records 9600 data bytes.
    assertEquals(9600, header(File(dir, "seg-0001.wav")).getInt(40))
    assertEquals(RecorderService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
  }

  private fun header(file: File) = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)

  /** Two one-second segments of quiet audio, peak 1000. */
  private fun quietSegments() = listOf("seg-0001.wav", "seg-0002.wav").map { name ->
    File(dir, name).also { DurationReader.writeWav(it, ShortArray(16000) { i -> if (i % 2 == 0) 1000 else -1000 }, 16000) }.path
  }

  /**
   * Checks both range errors for cutWav or encode: an empty range names the verb, and 2000 to 2500
   * ms lies past the two seconds that quietSegments holds.
   */
  private fun assertRangeErrors(function: String, verb: String, paths: List<String>) {
    val out = File(dir, "bad").path
    val empty = assertThrows(IllegalArgumentException::class.java) { host.call(function, paths, 900.0, 900.0, out) }
    assertEquals("Nothing to $verb between 900 and 900 ms.", empty.message)
    val past = assertThrows(IllegalArgumentException::class.java) { host.call(function, paths, 2000.0, 2500.0, out) }
    assertEquals("There is no audio in that part of the recording.", past.message)
  }
}
