/*
 * Builds event-handler callbacks that mirror an agent run as a tree of execution entries held in a
 * MutableStateFlow. A tool call adds a new entry under an unfinished agent node that
 * updateRecursively visits. Results, failures and validation errors finish the first unfinished
 * entry whose name and args match the call. Agent completion and run errors finish the first
 * unfinished entry named after the strategy. Every change goes through state.update, so each
 * callback builds the new tree from the current value.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class InteractiveEventHandler(
    val state: MutableStateFlow<AgentInteractiveExecutionData>
) {
    companion object {
        /**
         * Wraps the given flow in a handler and returns its config lambda, ready to install on an
         * event handler feature.
         */
        fun create(state: MutableStateFlow<AgentInteractiveExecutionData>): (EventHandlerConfig.() -> Unit) {
            return InteractiveEventHandler(state).createHandler()
        }
    }

    fun createHandler(): EventHandlerConfig.() -> Unit = {
        onToolCall = { tool, args ->
            val description = InteractiveToolDescription.all[tool.name]!!

            state.update { data ->
                val entry = if (description.isAgent) {
                    // Agent-like tools get a children list, so calls made while this entry is
                    // unfinished can be nested under it.
                    AgentInteractiveExecutionData(
                        uuid = UUID.randomUUID(),
                        name = tool.name,
                        description = description.action(args),
                        args = args,
                        children = emptyList()
                    )
                } else {
                    // Leaf entry; isThinkingTool is set only when the tool object is a ThinkTool
                    // instance.
                    ToolInteractiveExecutionData(
                        uuid = UUID.randomUUID(),
                        name = tool.name,
                        description = description.action(args),
                        args = args,
                        isThinkingTool = tool is ThinkTool,
                    )
                }

                // The new entry is attached to the first unfinished agent only
                var isUpdated = false
                // isUpdated is declared inside the update lambda, so a retried update starts again
                // with no match recorded.
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        if (current is AgentInteractiveExecutionData) {
                            isUpdated = true
                            current.copy(children = current.children + entry)
                        } else current
                    } else current
                }
            }
        }

        onToolCallResult = { tool, args, result ->
            val description = InteractiveToolDescription.all[tool.name]!!

            state.update { data ->
                var isUpdated = false
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        // Calls are matched by name and args together, so for two unfinished calls
                        // with identical arguments only the first one visited is finished.
                        if (current.name == tool.name && current.args == args) {
                            isUpdated = true
                            // When description.result returns null, the raw tool result is used as
                            // a success; result!! throws if the tool produced null.
                            current.finish(description.result(args, result!!) ?: Result.success(result))
                        } else current
                    } else current
                }
            }
        }

        onToolCallFailure = { tool, args, exception ->
            state.update { data ->
                var isUpdated = false
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        if (current.name == tool.name && current.args == args) {
                            isUpdated = true
                            current.finish(Result.failure(exception))
                        } else current
                    } else current
                }
            }
        }

        onToolValidationError = { tool, args, error ->
            state.update { data ->
                var isUpdated = false
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        if (current.name == tool.name && current.args == args) {
                            isUpdated = true
                            // The validation error is only available as text, so it is wrapped in
                            // a plain Exception to fit the failure Result.
                            current.finish(Result.failure(Exception("Invalid tool call: $error")))
                        } else current
                    } else current
                }
            }
        }

        onAgentFinished = { strategyName, result ->
            state.update { data ->
                var isUpdated = false
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        // Agent completion is matched by strategy name alone, not by args.
                        if (current.name != strategyName) {
                            current
                        } else {
                            isUpdated = true
                            // The text result is wrapped as ToolResult.Text; a null result throws
                            // here.
                            current.finish(Result.success(ToolResult.Text(result!!)))
                        }
                    } else current
                }
            }
        }

        onAgentRunError = { strategyName, _, throwable ->
            state.update { data ->
                var isUpdated = false
                data.updateRecursively { current ->
                    if (!current.isFinished() && !isUpdated) {
                        if (current.name != strategyName) {
                            current
                        } else {
                            isUpdated = true
                            // The throwable is stored unchanged as the entry's failure.
                            current.finish(Result.failure(throwable))
                        }
                    } else current
                }
            }
        }
    }
}
