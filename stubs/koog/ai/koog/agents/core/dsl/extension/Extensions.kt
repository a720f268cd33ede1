// Stand-in for the agent framework's ready-made nodes (LLM request, history compression) and edge
// conditions on model responses. Written from the callers in this tree.
package ai.koog.agents.core.dsl.extension

import ai.koog.agents.core.agent.entity.Some
import ai.koog.agents.core.dsl.builder.AIAgentEdgeBuilderIntermediate
import ai.koog.agents.core.dsl.builder.AIAgentNodeDelegate
import ai.koog.agents.core.dsl.builder.AIAgentSubgraphBuilderBase
import ai.koog.prompt.message.Message

/** Which part of the history the summary is written from. */
sealed class HistoryCompressionStrategy {
    data object WholeHistory : HistoryCompressionStrategy()
}

/** Sends the input as a user message and returns the model's first response. */
fun AIAgentSubgraphBuilderBase<*, *>.nodeLLMRequest(): AIAgentNodeDelegate<String, Message.Response> =
    node { input ->
        llm.writeSession {
            updatePrompt { user(input) }
            requestLLM()
        }
    }

/** Replaces the history with a summary and passes its input on. */
fun <T> AIAgentSubgraphBuilderBase<*, *>.nodeLLMCompressHistory(strategy: HistoryCompressionStrategy): AIAgentNodeDelegate<T, T> =
    node { input ->
        llm.writeSession { replaceHistoryWithTLDR(strategy) }
        input
    }

/** Taken when the response is assistant text that [block] accepts; passes the text on. */
infix fun <IncomingOutput, IntermediateOutput, OutgoingInput>
    AIAgentEdgeBuilderIntermediate<IncomingOutput, IntermediateOutput, OutgoingInput>.onAssistantMessage(
    block: suspend (Message.Assistant) -> Boolean
): AIAgentEdgeBuilderIntermediate<IncomingOutput, String, OutgoingInput> =
    mapOrSkip { if (it is Message.Assistant && block(it)) Some(it.content) else null }

/** Taken when the responses hold tool calls that [block] accepts; passes the calls on. */
infix fun <IncomingOutput, OutgoingInput>
    AIAgentEdgeBuilderIntermediate<IncomingOutput, List<Message.Response>, OutgoingInput>.onMultipleToolCalls(
    block: suspend (List<Message.Tool.Call>) -> Boolean
): AIAgentEdgeBuilderIntermediate<IncomingOutput, List<Message.Tool.Call>, OutgoingInput> =
    mapOrSkip { responses ->
        val calls = responses.filterIsInstance<Message.Tool.Call>()
        if (calls.isNotEmpty() && block(calls)) Some(calls) else null
    }
