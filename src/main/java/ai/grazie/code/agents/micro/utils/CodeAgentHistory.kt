package ai.grazie.code.agents.micro.utils

import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.prompt.dsl.Prompt

/** How the coding agent compresses its history once it is too big. */
val CODE_AGENT_COMPRESSION: HistoryCompressionStrategy = HistoryCompressionStrategy.WholeHistory

/** The coding agent's history is too big past 200 messages or 300,000 characters. */
val CODE_AGENT_TOO_BIG: (Prompt) -> Boolean = { prompt ->
    prompt.messages.size > 200 || prompt.messages.sumOf { it.content.length } > 300_000
}
