/*
 * On a strategy failure, marks the matching unfinished execution item as failed with the
 * exception, through an atomic update of the handler's state.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.update

internal class StrategyFailureMarker(private val handler: InteractiveEventHandler) : suspend (String, Uuid, Throwable) -> Unit {
    override suspend fun invoke(strategyName: String, uuid: Uuid, exception: Throwable) {
        // The flag is declared inside the lambda, so a retried update starts over with it cleared.
        handler.state.update { state ->
            var updated = false // flag determining whether the strategy that has been failed was already updated
            // Only the first unfinished item named after the strategy, in visiting order, is
            // finished; every other item is returned unchanged.
            state.updateRecursively { item ->
                if (item.isFinished().not() && updated.not()) {
                    if (item.name == strategyName) {
                        updated = true
                        item.finish(Result.failure(exception))
                    } else {
                        item
                    }
                } else {
                    item
                }
            }
        }
    }
}
