/*
 * Passes on to the downstream collector only TaskStreamFunctionCall values and silently drops
 * every other value.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.model.task.data.TaskStreamFunctionCall
import kotlinx.coroutines.flow.FlowCollector

class TaskFunctionCallFilter(
    private val downstream: FlowCollector<Any>
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        if (value is TaskStreamFunctionCall) {
            downstream.emit(value)
        }
    }
}
