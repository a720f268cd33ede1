/*
 * Drives the shell tool end to end, with a real host shell and a real prompt executor on a test
 * gateway. A recording wrapper sits between the tool and the host feature, so each test can check
 * the timeout the tool passed down. An empty record also proves that no command was run. The tests
 * check the working directory, the environment variables, the cap on the timeout and the early
 * rejection of malformed environment entries.
 */
package ai.grazie.code.exec.tools

import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.model.TerminalExecutionProvider.ExecutionResult
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.GrazieLLMClient
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.createGraziePromptExecutor
import ai.koog.agents.core.tools.ToolException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.gateway.TestGateway

class ExecuteInShellToolTest {
    /**
     * Shared by the wrapper and the assertions; one entry is added per command the tool hands
     * down.
     */
    private val timeouts = mutableListOf<Duration>()

    private val host = ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider(shell = "/bin/sh"))
    /**
     * Records the timeout and then delegates unchanged, so the command still runs on the host
     * shell.
     */
    private val recording = object : ExecuteCommandFeature<Path> {
        override suspend fun execute(command: String, environment: Map<String, String>, path: Path, timeout: Duration): ExecutionResult {
            timeouts += timeout
            return host.execute(command, environment, path, timeout)
        }
    }
    private val tool = ExecuteInShellTool(
        recording,
        GrazieLLMClient(TestGateway.client()).createGraziePromptExecutor(),
        JVMFileSystemProvider.Serialization,
    )
    /**
     * The expected pwd output is built from this path, so it is resolved to its real path up front
     * to match a directory reached through symlinks.
     */
    private val dir = Files.createTempDirectory("shell").toRealPath().toString()

    @Test
    fun `runs in the working directory with its environment, never longer than five minutes`() = runBlocking {
        // "PAIR=a=b" must split at the first '=' only, so $PAIR prints "a=b". The requested 3600
        // seconds (one hour) is cut down to five minutes before the command runs.
        val result = tool.execute(ExecuteInShellTool.Args("echo \$PAIR; pwd", dir, environment = listOf("PAIR=a=b"), timeout_sec = 3600))

        assertEquals(listOf(5.minutes), timeouts)
        assertEquals(ExecutionResult.Process(0, "a=b\n$dir\n", ""), result.result)
        assertEquals(ExecuteToolResult.Kind.DIRECT, result.kind)
    }

    @Test
    fun `an environment entry without a value is refused before anything runs`() {
        assertThrows<ToolException> {
            runBlocking { tool.execute(ExecuteInShellTool.Args("true", dir, environment = listOf("PAIR"))) }
        }
        // No recorded timeout means the entry "PAIR", which has no '=', was rejected before the
        // host feature was called.
        assertEquals(emptyList<Duration>(), timeouts)
    }
}
