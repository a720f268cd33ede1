/*
 * A flow that, on each collection, collects its upstream through a TaskFunctionCallFilter,
 * yielding only function-call values.
 */
package ai.grazie.code.lsp.server.services

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskFunctionCallFlow(
    private val upstream: Flow<Any>
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        upstream.collect(TaskFunctionCallFilter(collector))
    }
}
