/*
 * Runs commands through a shell provider that spawns /bin/sh, and through the process provider
 * directly, checking three outcomes. A command that finishes yields its exit code, stdout and
 * stderr. A command that outlives its timeout yields a timed-out result that keeps the output
 * printed before it was stopped. A binary that cannot start yields an internal-error result rather
 * than a thrown exception.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalExecutionProvider.ExecutionResult
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JVMSpawnShellExecutionProviderTest {
    private val shell = JVMSpawnShellExecutionProvider(shell = "/bin/sh")

    @Test
    fun `reports a non-zero exit code with stderr`() = runBlocking {
        // The message goes only to stderr, so the expected stdout is empty and the exit code 3
        // comes straight from the script.
        val result = shell.execute("echo oops >&2; exit 3", emptyMap(), null, 10.seconds)

        assertEquals(ExecutionResult.Process(3, "", "oops\n"), result)
    }

    @Test
    fun `kills a command that outlives its timeout and keeps its output so far`() = runBlocking {
        val started = System.nanoTime()
        // The 20-second sleep far exceeds the 500 ms timeout, so only "started" can have been
        // printed when the process is stopped.
        val result = shell.execute("echo started; sleep 20", emptyMap(), null, 500.milliseconds)

        result as ExecutionResult.TimedOutProcess
        assertEquals(500.milliseconds to "started\n", result.timeout to result.stdout)
        // 10_000_000_000 ns is 10 seconds, half the sleep, so passing shows the provider did not
        // wait for the command to end.
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
    }

    @Test
    fun `a process that cannot start is an internal error`() = runBlocking {
        val result = JVMSpawnProcessExecutionProvider.execute("/no/such/binary", emptyMap(), null, 1.seconds)

        assertTrue(result is ExecutionResult.Internal)
    }
}
