/*
 * Builds a ReAct-style agent graph on the given strategy builder. An optional prefill subgraph
 * first adds messages to the prompt. The main loop then sends the input to the LLM, runs any tool
 * calls it returns, feeds the results back, and repeats until the LLM answers with an assistant
 * message. When history settings are given, tool results are sent through a compression node
 * whenever the prompt limit predicate holds.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.dsl.builder.AIAgentStrategyBuilder
import ai.koog.agents.core.dsl.builder.forwardTo
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.agents.core.dsl.extension.nodeLLMCompressHistory
import ai.koog.agents.core.dsl.extension.onAssistantMessage
import ai.koog.agents.core.dsl.extension.onMultipleToolCalls
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.agents.core.environment.result
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.message.Message

object ReActStrategy {
  /**
   * Both parts are optional; a null part leaves its branch out of the graph entirely.
   */
  data class Config(
    val history: History? = null,
    val prefill: Prefill? = null,
  ) {
    /**
     * The limit predicate is checked on the current prompt after each tool round; true means
     * compress before sending results.
     */
    data class History(
      val compression: HistoryCompressionStrategy,
      val limit: (Prompt) -> Boolean,
    )

    /**
     * Both hooks default to returning no messages, so supplying only one leaves the other inert.
     */
    data class Prefill(
      val prefill: suspend (
        environment: AIAgentEnvironment,
        prompt: Prompt,
        mainSystemPrompt: String,
      ) -> List<Message> = { _, _, _ -> emptyList() },
      val onToolCall: suspend (
        environment: AIAgentEnvironment,
        prompt: Prompt,
        toolCall: Message.Tool.Call,
        mainToolResult: ReceivedToolResult,
      ) -> List<Message> = { _, _, _, _ -> emptyList() },
    )
  }

  fun create(
    config: Config = Config(),
    builder: AIAgentStrategyBuilder,
  ): AIAgentStrategyBuilder {
    // apply adds the nodes and edges to the caller's builder and returns that same builder.
    return builder.apply {
      val prefill by subgraph<String, String> {
        if (config.prefill != null) {
          val nodeStartPrefill by node<String, String> { input ->
            llm.writeSession {
              // The subgraph input string is handed to the hook as its mainSystemPrompt argument.
              val prefillMessages = config.prefill.prefill(environment, prompt, input)
              updatePrompt { messages(prefillMessages) }
            }
            // The input is passed on unchanged, so the main loop receives the same string as the
            // prefill.
            input
          }

          edge(nodeStart forwardTo nodeStartPrefill)
          edge(nodeStartPrefill forwardTo nodeFinish)
        } else {
          edge(nodeStart forwardTo nodeFinish)
        }
      }

      val default by subgraph<String, String> {
        val nodeSendInput by node<String, List<Message.Response>> { input ->
          llm.writeSession {
            updatePrompt { user(input) }
            requestLLMMultiple()
          }
        }
        val nodeSendToolResult by node<List<ReceivedToolResult>, List<Message.Response>> { toolResults ->
          llm.writeSession {
            updatePrompt { tool { toolResults.forEach { result(it) } } }
            prefillToolResults(config, environment, toolResults)
            requestLLMMultiple()
          }
        }
        val nodeExecuteToolMultiple by node<List<Message.Tool.Call>, List<ReceivedToolResult>> { toolCalls ->
          environment.executeTools(toolCalls)
        }

        edge(nodeStart forwardTo nodeSendInput)

        // The first response decides the route: an assistant message finishes the subgraph with
        // it, while tool calls go to execution.
        edge(nodeSendInput forwardTo nodeFinish transformed { it.first() } onAssistantMessage { true })

        edge(nodeSendInput forwardTo nodeExecuteToolMultiple onMultipleToolCalls { true })

        if (config.history != null) {
          val nodeCompressHistory by nodeLLMCompressHistory<List<ReceivedToolResult>>(strategy = config.history.compression)
          val nodeSendCompressedHistory by node<List<ReceivedToolResult>, List<Message.Response>> { toolResults ->
            llm.writeSession {
              updatePrompt {
                tool {
                  toolResults.forEach { result(it) }
                }
              }
              prefillToolResults(config, environment, toolResults)
              requestLLMMultiple()
            }
          }

          // Tool results go through history compression only once the prompt has grown too big
          edge(nodeExecuteToolMultiple forwardTo nodeCompressHistory onCondition {
            // Both conditions call the same predicate, one negated, so one edge is taken for a
            // given prompt.
            llm.readSession { config.history.limit(prompt) }
          })
          edge(nodeExecuteToolMultiple forwardTo nodeSendToolResult onCondition {
            !llm.readSession { config.history.limit(prompt) }
          })

          // Compressed rounds continue through their own send node, which has its own exits to
          // finish or to run more tools.
          edge(nodeCompressHistory forwardTo nodeSendCompressedHistory)

          edge(nodeSendCompressedHistory forwardTo nodeFinish transformed { it.first() } onAssistantMessage { true })

          edge(nodeSendCompressedHistory forwardTo nodeExecuteToolMultiple onMultipleToolCalls { true })
        } else {
          edge(nodeExecuteToolMultiple forwardTo nodeSendToolResult)
        }

        edge(nodeSendToolResult forwardTo nodeExecuteToolMultiple onMultipleToolCalls { true })

        edge(nodeSendToolResult forwardTo nodeFinish transformed { it.first() } onAssistantMessage { true })
      }

      // Prefill must run before the loop so its messages precede the first user input.
      nodeStart then prefill then default then nodeFinish
    }
  }

  /** After a round's tool results, the prefill's onToolCall hook adds its messages for each call. */
  private suspend fun AIAgentLLMWriteSession.prefillToolResults(
    config: Config,
    environment: AIAgentEnvironment,
    toolResults: List<ReceivedToolResult>,
  ) {
    val prefill = config.prefill ?: return
    // Calls are searched across the whole prompt, so a result can match a call from any earlier
    // round.
    val calls = prompt.messages.filterIsInstance<Message.Tool.Call>()
    for (toolResult in toolResults) {
      // The latest call with a matching id wins; a result with no matching call gets no hook
      // messages.
      val call = calls.lastOrNull { it.id == toolResult.id } ?: continue
      val prefillMessages = prefill.onToolCall(environment, prompt, call, toolResult)
      // Hook messages are appended after the tool message, in the order of the results.
      updatePrompt { messages(prefillMessages) }
    }
  }
}
