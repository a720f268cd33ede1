/*
 * Passes each command, its environment, directory and timeout straight to the host terminal
 * provider and returns its result unchanged.
 */
package ai.grazie.code.exec.tools.execute

import ai.grazie.code.exec.model.TerminalExecutionProvider
import kotlin.time.Duration

/**
 * Runs commands on the host through the given terminal [provider].
 */
class ExecuteInHostCommandFeature<Path>(
    private val provider: TerminalExecutionProvider<Path>,
) : ExecuteCommandFeature<Path> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path,
        timeout: Duration,
    ): TerminalExecutionProvider.ExecutionResult = provider.execute(command, environment, path, timeout)
}
