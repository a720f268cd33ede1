package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.time.Duration

/**
 * Runs a command for an agent's tool in the directory [path].
 */
interface ExecuteCommandFeature<Path> {
    /**
     * Here path is not nullable, so every command gets an explicit directory.
     */
    suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult
}
