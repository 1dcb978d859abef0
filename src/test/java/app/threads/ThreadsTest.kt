package app.threads

import org.junit.Assert.assertEquals
import org.junit.Test

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class ThreadsTest {
  @Test
  fun backgroundTasksRunAtLowestPriority() {
    val priority = CompletableFuture<Int>()
    BackgroundExecutor.INSTANCE.execute { priority.complete(Thread.currentThread().priority) }
    assertEquals(Thread.MIN_PRIORITY, priority.get(5, TimeUnit.SECONDS))
  }

  @Test
  fun waveformIndicesMapToTheStartOfTheirStep() {
    // 24 bars a second over 100 ms: 2.4 bars, a step of 2.5 over six samples.
    assertEquals(mapOf(0 to 0, 1 to 0, 2 to 0, 3 to 3, 4 to 3, 5 to 5), WaveformIndexer(16000).mapSamples(100, 6, 24))
    // Never more bars than samples: each index is its own step.
    assertEquals(mapOf(0 to 0, 1 to 1, 2 to 2), WaveformIndexer(16000).mapSamples(1000, 3, 24))
  }
}
