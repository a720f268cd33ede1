package ai.grazie.code.exec.model

import kotlin.time.Duration

/**
 * Runs a command line and reports how it ended.
 */
public interface TerminalExecutionProvider<Path> {
    /**
     * Timeouts come back as a TimedOutProcess result holding the output so far. The path parameter
     * is nullable here, unlike in ExecuteCommandFeature.
     */
    public suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration
    ): ExecutionResult

    /**
     * Sealed, so a when over these three cases needs no else branch, as in the output rendering.
     */
    public sealed interface ExecutionResult {
        /** The command did not run: [error] says why. */
        public data class Internal(val error: String) : ExecutionResult

        /** The process exited by itself with [code]. */
        public data class Process(val code: Int, val stdout: String, val stderr: String) : ExecutionResult

        /** The process was killed after [timeout]; its output so far is kept. */
        public data class TimedOutProcess(val timeout: Duration, val stdout: String, val stderr: String) : ExecutionResult
    }
}
