package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.jvm.JVMSpawnProcessExecutionProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestParams
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout

/**
 * Runs commands for an agent through the OS shell. The client is asked first unless the command's
 * first word is white listed and the command has no shell control characters. Permission and
 * execution errors come back as Internal results.
 */
class InteractiveTerminalExecutionProvider(
    private val clientInteractionContext: ClientInteractionContext
) : TerminalExecutionProvider<Path> {
    companion object {
        private val logger = LoggerFactory.create(InteractiveTerminalExecutionProvider::class)

        private val os = JVMDeviceMetadataProvider.os()

        /**
         * Seven days, which is 7 × 24 × 3600 × 1000 = 604800000 ms. On expiry withTimeout throws,
         * and the catch below turns that into an error result.
         */
        private const val CLIENT_REQUEST_TIMEOUT_MS = 604800000L

        // Characters that let a shell chain, substitute, redirect or re-quote commands.
        private val SHELL_CONTROL_CHARS = setOf(';', '&', '|', '`', '$', '<', '>', '(', ')', '"', '\n', '\r', '^', '%')
    }

    override suspend fun execute(command: String, environment: Map<String, String>, path: Path?, timeout: Duration): TerminalExecutionProvider.ExecutionResult {
        val isCommandWhiteListed = isWhiteListedCommand(command)
        // This stays false unless the client explicitly grants permission.
        var isPermitted = false
        if (isCommandWhiteListed.not()) {
            // Request permission to execute from the client.
            try {
                val (clientRequester, chatId) = clientInteractionContext.clientRequester to clientInteractionContext.chatId
                val params = CommandExecutionPermissionRequestParams(chatId.toString(), command)
                val result = withTimeout(CLIENT_REQUEST_TIMEOUT_MS) {  // 7 days timeout
                    clientRequester.getCommandExecutionPermission(params).await()
                }

                // A grant lets only this one invocation run. White listing happens separately,
                // below.
                isPermitted = result.isPermitted

                // Support white list of command.
                // Note: We add a command to white list only in case it was added by the client!
                if (result.isCommandWhiteListed) {
                    // Only the first word is stored, e.g. "  git status --short" stores "git".
                    val whiteListedCommand = getCommandForWhiteList(command)
                    // add returns false for an existing entry, so only new entries are logged.
                    if (clientInteractionContext.whiteListedCommands.add(whiteListedCommand)) {
                        logger.info { "Command ${whiteListedCommand} was added to white list." }
                    }
                }
            } catch (e: Exception) {
                // Cancellation of this coroutine goes on as cancellation, not as an error result.
                currentCoroutineContext().ensureActive()
                logger.error { "Error during client command validation for `$command`: ${e.message}" }
                return createExecutionResultError("Failed to receive permissions from client.")
            }
        }

        if (isPermitted || isCommandWhiteListed) {
            // Execute in the operating system-specific shell.
            // TODO: Support rest OS'ss
            try {
                // An UNKNOWN OS throws inside the try and is reported as an execution error.
                val (shell, commandFlag) = when (os) {
                    DeviceOS.WINDOWS -> "cmd.exe" to "/C"
                    DeviceOS.MAC_OS, DeviceOS.LINUX, DeviceOS.UNIX -> "/bin/sh" to "-c"
                    DeviceOS.UNKNOWN -> error("Unknown OS")
                }
                // Backslashes and quotes are escaped, so the command reaches the shell unchanged.
                val commandFormatted = "$shell $commandFlag \"${command.replace("\\", "\\\\").replace("\"", "\\\"")}\""

                return JVMSpawnProcessExecutionProvider.execute(commandFormatted, environment, path, timeout)
            } catch (e: Exception) {
                logger.error { "Execution failed for `$command`: ${e.message}" }
                return createExecutionResultError("Execution failed: ${e.message}")
            }
        } else {
            return createExecutionResultError("Execution was not permitted by client.")
        }

    }

    /**
     * The command is trimmed and cut at the first space, e.g. " ls -la" gives "ls". A command with
     * no space is kept whole.
     */
    private fun getCommandForWhiteList(command: String) = command.trim().substringBefore(' ')

    // A white listed command name only covers a single plain invocation of that command.
    private fun isWhiteListedCommand(command: String): Boolean =
        command.none { it in SHELL_CONTROL_CHARS } &&
            clientInteractionContext.whiteListedCommands.contains(getCommandForWhiteList(command))

    private fun createExecutionResultError(errorMessage: String): TerminalExecutionProvider.ExecutionResult = TerminalExecutionProvider.ExecutionResult.Internal(errorMessage)
}
