/*
 * Feeds process results of different sizes to the output transformation feature and checks which
 * of three kinds it picks. Short output comes back directly, formatted as code and stdout
 * sections. Longer output is summarised through the prompt executor against the question asked.
 * Output too large for that is cut before it is sent. An internal error is passed through
 * untouched, whatever its length.
 */
package ai.grazie.code.exec.tools.llm

import ai.grazie.code.exec.model.TerminalExecutionProvider.ExecutionResult
import ai.grazie.code.exec.tools.ExecuteToolResult
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.GrazieLLMClient
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.createGraziePromptExecutor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

class ExecuteOutputTransformationFeatureTest {
    private fun feature() =
        ExecuteOutputTransformationFeature(GrazieLLMClient(TestGateway.client()).createGraziePromptExecutor())

    /**
     * Each line is "test N passed", 12 characters plus the digits of N, with lines joined by
     * single newlines.
     */
    private fun lines(n: Int) = (1..n).joinToString("\n") { "test $it passed" }

    @Test
    fun `short output passes through, long output is summarised, huge output is cut first`() = runBlocking {
        val short = feature().transform(ExecutionResult.Process(0, "ok", ""), "make", null)
        assertEquals(ExecuteToolResult.Kind.DIRECT, short.kind)
        assertEquals("## CODE\n0\n## STDOUT\n```\nok\n```", short.output.trim())

        // 500 such lines come to about 7,400 characters, enough to be summarised instead of
        // returned directly.
        val long = ExecutionResult.Process(1, lines(500), "")
        val summarised = feature().transform(long, "gradle test", "which tests failed?")
        assertEquals(ExecuteToolResult.Kind.SUMMARISED, summarised.kind)
        assertTrue(summarised.output.length < long.stdout.length, summarised.output)
        assertTrue(summarised.output.contains("Process this command output"), summarised.output)

        // 20,000 lines come to 348,893 characters: 328,894 characters of line text plus 19,999
        // newlines. That is above the 256,000 that the check below uses as a floor.
        val huge = ExecutionResult.Process(1, lines(20_000), "")
        val truncated = feature().transform(huge, "gradle test", null)
        assertEquals(ExecuteToolResult.Kind.TRUNCATED, truncated.kind)
        // The truncated output reports how much it kept as "(N characters)"; the count must be at
        // least 256,000 and shorter than the full stdout.
        val sent = Regex("\\((\\d+) characters\\)").find(truncated.output)!!.groupValues[1].toInt()
        assertTrue(sent in 256_000 until huge.stdout.length, truncated.output)
    }

    @Test
    fun `an internal error is returned as is`() = runBlocking<Unit> {
        val internal = feature().transform(ExecutionResult.Internal("x".repeat(5000)), "make", null)
        // 5000 characters would be shortened if this were process output, but an internal error
        // keeps both its text and the DIRECT kind.
        assertEquals(ExecuteToolResult.Kind.DIRECT to "x".repeat(5000), internal.kind to internal.output)
    }
}
