/*
 * Records one progress update for a tool run: its identity, arguments, finish or failure status
 * and result, plus a thinking-tool flag.
 */
package ai.grazie.code.lsp.server.features

data class ToolStateUpdate(
    override val uuid: String,
    override val name: String,
    override val description: String?,
    override val isFinished: Boolean,
    override val isFailed: Boolean,
    override val result: String?,
    override val args: List<String>,
    val isThinkingTool: Boolean = false,
) : ExecutionStateUpdate
