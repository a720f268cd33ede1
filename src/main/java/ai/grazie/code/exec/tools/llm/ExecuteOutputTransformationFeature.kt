/*
 * Turns a terminal execution result into the text returned to a tool caller, choosing by size
 * whether to pass it through, have an LLM summarize it, or cut it down and then summarize it.
 * transform is the entry point: it renders Process and timed-out results to markdown through
 * output, measures the rendered length and calls summarize once the text reaches
 * DIRECT_OUTPUT_LIMIT characters. summarize wraps the command, the output and the optional query
 * in a system and user prompt and sends it through the injected PromptExecutor. The returned
 * ExecuteToolResult records the path taken as DIRECT, SUMMARISED or TRUNCATED.
 */
package ai.grazie.code.exec.tools.llm

import ai.grazie.code.exec.model.TerminalExecutionProvider
import ai.grazie.code.exec.tools.ExecuteToolResult
import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.markdown.markdown

class ExecuteOutputTransformationFeature(
    private val executor: PromptExecutor,
) : AiCodeFeature {
    companion object {
        private val logger = LoggerFactory.create("ai.grazie.code.exec.tools.llm.ExecuteOutputTransformationFeature")

        /** Outputs shorter than this are returned as is */
        private const val DIRECT_OUTPUT_LIMIT = 2_000

        /** Outputs shorter than this are summarized by the LLM in full */
        private const val LARGE_OUTPUT_LIMIT = 256_000

        /**
         * Even bigger outputs (at least LARGE_OUTPUT_LIMIT chars) keep only
         * TRUNCATE_LIMIT chars from the start and TRUNCATE_LIMIT chars from the end
         * before being summarized
         */
        private const val TRUNCATE_LIMIT = 128_000
    }

    suspend fun transform(
        result: TerminalExecutionProvider.ExecutionResult,
        command: String,
        query: String?,
    ): ExecuteToolResult {
        // Internal results return before any rendering or size check, so their error text comes
        // back unchanged however long it is.
        if (result is TerminalExecutionProvider.ExecutionResult.Internal) {
            return ExecuteToolResult(
                result,
                result.error,
                ExecuteToolResult.Kind.DIRECT,
            )
        }

        val output = output(result)
        // Length is measured on the rendered markdown, headings and code fences included, not on
        // raw stdout. For example, 1,999 characters come back as they are, while 2,000 characters
        // go to the model.
        if (output.length in 0..<DIRECT_OUTPUT_LIMIT) {
            return ExecuteToolResult(
                result,
                output,
                ExecuteToolResult.Kind.DIRECT,
            )
        }

        // A rendered output of 100,000 characters is summarized whole; one of 256,000 characters
        // or more skips this branch and is truncated below.
        if (output.length in DIRECT_OUTPUT_LIMIT..<LARGE_OUTPUT_LIMIT) {
            val summary = summarize(output, command, query)
            return ExecuteToolResult(result, summary, ExecuteToolResult.Kind.SUMMARISED)
        }

        // first `TRUNCATE_LIMIT` chars + last `TRUNCATE_LIMIT` CHARS
        val truncated = output.take(TRUNCATE_LIMIT) + "\n\n[...TRUNCATED...]\n\n" + output.takeLast(TRUNCATE_LIMIT)

        // The model receives at most 2 × 128,000 characters plus the marker, so a
        // 1,000,000-character output loses its middle 744,000 characters before summarizing.
        val summary = summarize(truncated, command, query)
        return ExecuteToolResult(result, summary, ExecuteToolResult.Kind.TRUNCATED)
    }

    /**
     * Both result kinds use the same layout: a status heading and line, then STDOUT and STDERR
     * sections only for non-empty streams, so a silent command yields just the heading and its
     * status.
     */
    private fun output(result: TerminalExecutionProvider.ExecutionResult): String = when (result) {
        is TerminalExecutionProvider.ExecutionResult.Internal -> result.error
        is TerminalExecutionProvider.ExecutionResult.Process -> {
            markdown {
                // The exit code follows the CODE heading as a plain line rather than a code block.
                h2("CODE")
                +"${result.code}"

                if (result.stdout.isNotEmpty()) {
                    h2("STDOUT")
                    codeblock(result.stdout)
                }

                if (result.stderr.isNotEmpty()) {
                    h2("STDERR")
                    codeblock(result.stderr)
                }
            }
        }

        is TerminalExecutionProvider.ExecutionResult.TimedOutProcess -> {
            // The timeout is reported in whole seconds, so a 90.7-second timeout reads as 90.
            markdown {
                h2("TIMEOUT")
                +"Timeout after ${result.timeout.inWholeSeconds} seconds"

                if (result.stdout.isNotEmpty()) {
                    h2("STDOUT")
                    codeblock(result.stdout)
                }

                if (result.stderr.isNotEmpty()) {
                    h2("STDERR")
                    codeblock(result.stderr)
                }
            }
        }
    }

    /**
     * Builds a fresh prompt for each call and returns only the text of the model's final message,
     * so the caller never sees the prompt itself.
     */
    private suspend fun summarize(output: String, command: String, query: String?): String {
        val prompt = prompt("code-engine-transform-output-command") {
            system {
                markdown {
                    +"You are a specialized assistant that analyzes and extracts essential information from command-line outputs."
                    +"Your job is to distill large terminal command outputs into concise, information-rich responses that capture the most relevant information queried by user."
                    +"PURPOSE:"
                    +"Your work helps users process large terminal outputs efficiently."
                    +"You act as an intelligent filter that can identify and extract critical information from overwhelming amounts of text."
                    // Without a query, the model is steered only by the general principles below
                    // and not told what to focus on.
                    if (query != null) {
                        +"CRITICAL INSTRUCTION:"
                        +"FOCUS YOUR ANALYSIS SPECIFICALLY ON ADDRESSING USER'S QUERY: \"$query\""
                    }
                    +"GUIDING PRINCIPLES:"
                    numbered {
                        item("RELEVANCE: Focus heavily on addressing the specific query intent")
                        item("COMPLETENESS: Preserve all important details and key information related to the query")
                        item("ERROR PRESERVATION: Retain all errors, warnings, issues, assertion blocks, and test results with their exact details")
                        item("TECHNICAL PRECISION: Preserve exact error messages, file paths, and specific technical details needed for debugging")
                        item("CONCISENESS: Remove redundant or verbose information while keeping essential content")
                        item("STRUCTURE: Organize information in a way that best serves understanding - sometimes this means transforming into lists, other times preserving original formatting with code blocks (```) when the original structure is already optimal or precision matters")
                        item("INSIGHT: Extract meaningful patterns and implications from the data")
                    }
                    +"Remember that the goal is to extract signal from noise while preserving all critical information that would help a developer understand and act on the command output."
                }
            }

            user {
                markdown {
                    +"Process this command output and provide the most relevant information based on the specified query."
                    +"COMMAND:"
                    codeblock(command)
                    +"COMMAND OUTPUT:"
                    // The command and its output both sit in code blocks inside the user message,
                    // apart from the system instructions.
                    codeblock(output)
                }
            }
        }

        // Always uses the same fixed model and passes an empty tool list, so the model can only
        // answer in text.
        val summarized = executor.execute(prompt, JetBrainsAIModels.Google.flash2_0, emptyList())
        // Logs the query but not the output, which keeps large terminal text out of the log.
        logger.info { "Summarized output for query '$query'" }

        // Takes the text of the last message returned by the executor; an empty list throws.
        return summarized.last().content
    }
}
