/*
 * Runs a command through a shell by building one command line and passing it, with the
 * environment, working directory and timeout, to JVMSpawnProcessExecutionProvider.execute. The
 * shell and its flag are fixed once, at construction.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.model.TerminalMetadataProvider
import java.nio.file.Path
import kotlin.time.Duration

/**
 * A [TerminalExecutionProvider] implementation that runs commands through a shell
 * by delegating to [JVMSpawnProcessExecutionProvider].
 *
 * @param shell Shell to spawn.
 * @param metadata Metadata provider.
 * @param device Device provider.
 */
public class JVMSpawnShellExecutionProvider(
    shell: String? = null,
    metadata: TerminalMetadataProvider<*> = JVMTerminalMetadataProvider,
    device: DeviceMetadataProvider = JVMDeviceMetadataProvider
) : TerminalExecutionProvider<Path> {
    /**
     * Precedence: the explicit argument, then the metadata's shell, then an OS default, so on
     * Windows with neither given this is "cmd.exe".
     */
    private val shell: String = shell
        ?: metadata.shell() ?: when (device.os()) {
            DeviceOS.WINDOWS -> "cmd.exe"
            else -> "/bin/sh"
        }

    /**
     * The flag follows the device OS only, not the chosen shell.
     */
    private val suffix = if (device.os() == DeviceOS.WINDOWS) "/C" else "-c"

    public companion object {
        /**
         * Built with all defaults, so it uses JVM metadata.
         */
        public val DEFAULT: JVMSpawnShellExecutionProvider = JVMSpawnShellExecutionProvider()
    }

    /**
     * Backslash-escapes quotes and backticks, so echo "hi" becomes echo \"hi\".
     */
    private fun escape(command: String) = command
        .replace("\"", "\\\"")
        .replace("'", "\\'")
        .replace("`", "\\`")

    /**
     * With default settings on Linux, ls -a becomes /bin/sh -c "ls -a".
     */
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration
    ): TerminalExecutionProvider.ExecutionResult = JVMSpawnProcessExecutionProvider.execute(
        """$shell $suffix "${escape(command)}"""",
        environment,
        path,
        timeout
    )
}
