/*
 * Keeps each running job under its UUID in a shared concurrent map, so a later request can cancel
 * it by that id.
 */
package ai.grazie.code.lsp.server.features

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

object CancellableCoroutineManager {

  @get:VisibleForTesting
  val activeCoroutines = ConcurrentHashMap<UUID, Job>()

  fun launchCancellable(
    uuid: UUID,
    block: suspend CoroutineScope.() -> Unit
  ): Job {
    val job = GlobalScope.launch {
      block()
    }
    activeCoroutines[uuid] = job
    // If the job has already finished, this handler runs at once, so the entry is still removed.
    job.invokeOnCompletion {
      activeCoroutines.remove(uuid)
    }
    return job
  }

  /**
   * An unknown or finished uuid does nothing; the explicit removal drops the entry right away.
   */
  fun cancel(uuid: UUID) {
    activeCoroutines[uuid]?.cancel()
    activeCoroutines.remove(uuid)
  }
}
