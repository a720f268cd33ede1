/*
 * Immutable snapshot of an agent's execution state, fulfilling ExecutionStateUpdate and adding a
 * read-only flag plus nested child updates.
 */
package ai.grazie.code.lsp.server.features

/**
 * Callers may omit isReadonly, which defaults to true, and children, which defaults to an empty
 * list.
 */
data class AgentStateUpdate(
    override val uuid: String,
    override val name: String,
    override val description: String?,
    override val isFinished: Boolean,
    override val isFailed: Boolean,
    override val result: String?,
    override val args: List<String>,
    val isReadonly: Boolean = true,
    val children: List<ExecutionStateUpdate> = emptyList(),
) : ExecutionStateUpdate
