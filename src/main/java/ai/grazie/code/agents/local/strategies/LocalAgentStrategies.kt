/*
 * Builds named agent strategies with the strategy DSL: the ReAct entries run ReActStrategy.create
 * in a strategy block, one adding a size limit that decides when history compression applies, and
 * the Call entry runs one LLM request between start and finish.
 */
package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.strategies.call.SingleCallStrategy
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.koog.agents.core.dsl.builder.strategy
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy

object LocalAgentStrategies {
    object ReAct {
        private const val LARGE_CONTEXT_MESSAGE_COUNT_THRESHOLD = 150
        private const val LARGE_CONTEXT_CHARACTERS_IN_PROMPT_THRESHOLD = 400_000

        fun standard(id: String, config: ReActStrategy.Config = ReActStrategy.Config()): AIAgentStrategy =
            strategy(id) { ReActStrategy.create(config, this) }

        fun compressing(id: String, strategy: HistoryCompressionStrategy): AIAgentStrategy =
            strategy(id) {
                ReActStrategy.create(
                    ReActStrategy.Config(
                        history = ReActStrategy.Config.History(
                            strategy,
                            limit = { prompt ->
                                val messages = prompt.messages
                                if (messages.size > LARGE_CONTEXT_MESSAGE_COUNT_THRESHOLD) return@History true
                                val totalCharacterCount = messages.sumOf { it.content.length }
                                return@History totalCharacterCount > LARGE_CONTEXT_CHARACTERS_IN_PROMPT_THRESHOLD
                            }
                        )
                    ),
                    this
                )
            }
    }

    object Call {
        fun single(id: String): AIAgentStrategy =
            strategy(id) { val single by SingleCallStrategy(); nodeStart then single then nodeFinish }
    }
}
