/*
 * Runs a command as one child process with no shell. The line is split into arguments, and the
 * process is started with the extra environment. Its two output streams are collected on
 * background threads while the caller waits up to the timeout. A process still running then is
 * killed with its descendants and reported as timed out with the output gathered so far.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Spawns one process from a command line (no shell): the line is split into arguments at
 * whitespace outside quotes; double quotes group, and inside them a backslash takes back \" \` \\ \$
 * as sh does and the \' that [JVMSpawnShellExecutionProvider] adds; single quotes group literally.
 */
public object JVMSpawnProcessExecutionProvider : TerminalExecutionProvider<Path> {
    override suspend fun execute(
        command: String,
        environment: Map<String, String>,
        path: Path?,
        timeout: Duration
    ): TerminalExecutionProvider.ExecutionResult {
        val builder = ProcessBuilder(split(command))
        path?.let { builder.directory(it.toFile()) }
        // Entries are added on top of the inherited environment, overriding same-named variables;
        // a null path keeps the JVM's working directory.
        builder.environment().putAll(environment)

        val process = try {
            builder.start()
        } catch (e: IOException) {
            // Start failures such as a missing program are reported as a result, not thrown.
            return TerminalExecutionProvider.ExecutionResult.Internal("Failed to start `$command`: ${e.message}")
        }
        // Closes stdin so a command that reads input sees its end instead of waiting.
        process.outputStream.close()

        val stdout = StringBuilder()
        val stderr = StringBuilder()
        val collectors = listOf(
            thread(isDaemon = true) { OutputStreamCollector(process, stdout).collect() },
            thread(isDaemon = true) { ErrorStreamCollector(process, stderr).collect() },
        )

        val finished = try {
            // runInterruptible lets coroutine cancellation interrupt the blocking wait; on any
            // throwable, cancellation included, the process tree is killed before rethrowing.
            runInterruptible(Dispatchers.IO) { process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
        } catch (e: Throwable) {
            kill(process)
            throw e
        }
        if (!finished) kill(process)
        // Each collector gets at most two seconds to finish after exit or kill, so this step adds
        // at most four seconds.
        runInterruptible(Dispatchers.IO) { collectors.forEach { it.join(COLLECT_WAIT_MS) } }

        val out = stdout.toString()
        val err = stderr.toString()
        return if (finished) {
            TerminalExecutionProvider.ExecutionResult.Process(process.exitValue(), out, err)
        } else {
            TerminalExecutionProvider.ExecutionResult.TimedOutProcess(timeout, out, err)
        }
    }

    private const val COLLECT_WAIT_MS = 2_000L

    /** The process first, so a shell can't report its killed children, then what it started. */
    private fun kill(process: Process) {
        // Listed before the kill, while the descendants can still be found through the process.
        val children = process.descendants().toList()
        process.destroyForcibly()
        children.forEach { it.destroyForcibly() }
    }

    /**
     * Example: echo "a b" 'c\d' x\ y splits into echo, a b, c\d and x y; an empty "" still yields
     * an empty argument, and an unclosed quote runs to the end.
     */
    internal fun split(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var inArg = false
        var quote: Char? = null
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                quote == '\'' -> if (c == '\'') quote = null else current.append(c)
                quote == '"' && c == '"' -> quote = null
                c == '\\' && i + 1 < command.length && (quote == null || command[i + 1] in "\"'`\\$") -> {
                    current.append(command[++i]); inArg = true
                }
                quote == '"' -> current.append(c)
                c == '"' || c == '\'' -> { quote = c; inArg = true }
                c.isWhitespace() -> if (inArg) { args.add(current.toString()); current.clear(); inArg = false }
                else -> { current.append(c); inArg = true }
            }
            i++
        }
        if (inArg) args.add(current.toString())
        return args
    }
}
