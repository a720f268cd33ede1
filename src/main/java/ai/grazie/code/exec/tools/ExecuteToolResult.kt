package ai.grazie.code.exec.tools

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.koog.agents.core.tools.ToolResult

/**
 * What a command tool hands back: the raw [result] and the [output] text the model reads, which
 * [kind] says was passed through, summarised or truncated and summarised.
 */
data class ExecuteToolResult(
    val result: TerminalExecutionProvider.ExecutionResult,
    val output: String,
    val kind: Kind,
) : ToolResult {
    /**
     * With DIRECT the output is the unchanged text. With SUMMARISED and TRUNCATED it is an LLM
     * summary.
     */
    enum class Kind { DIRECT, SUMMARISED, TRUNCATED }

    /**
     * The model sees only output, never the raw result.
     */
    override fun toStringDefault(): String = output
}
