/*
 * Builds a string-to-string subgraph that sends its input to the LLM in one request and ends with
 * the response text.
 */
package ai.grazie.code.agents.local.strategies.call

import ai.koog.agents.core.dsl.builder.AIAgentStrategyBuilder
import ai.koog.agents.core.dsl.builder.AIAgentSubgraphDelegateBase
import ai.koog.agents.core.dsl.builder.forwardTo
import ai.koog.agents.core.dsl.extension.nodeLLMRequest

/**
 * A simple strategy that sends input to LLM and returns the response content.
 */
fun AIAgentStrategyBuilder.SingleCallStrategy(): AIAgentSubgraphDelegateBase<String, String> =
    subgraph<String, String> {
        val nodeSendInput by nodeLLMRequest()

        edge(nodeStart forwardTo nodeSendInput)

        // transformed turns the response message into its content string so the output matches the
        // subgraph's String output type.
        edge(
            nodeSendInput forwardTo nodeFinish
                transformed { response -> response.content }
        )
    }
