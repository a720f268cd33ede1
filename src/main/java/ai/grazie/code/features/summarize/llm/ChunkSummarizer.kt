/*
 * Builds a prompt for one content chunk, runs it through the executor with the profile's model and
 * no tools, and wraps the reply, the chunk text and its index into a ChunkSummary. The system
 * message adds a focus line only when a query is given, and the user message carries the chunk.
 * Each call is independent, sharing only the injected executor and profile.
 */
package ai.grazie.code.features.summarize.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor

class ChunkSummarizer(
    private val executor: PromptExecutor,
    private val llm: SummarizationLLMProfile,
) : AiCodeFeature {

    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.summarize.llm.ChunkSummarizer")
    }

    /**
     * The index never reaches the prompt; it is only copied into the result for ordering.
     */
    suspend fun summarize(
        content: String,
        index: Int,
        query: String? = null
    ): ChunkSummary {
        val prompt = prompt("code-engine-summarize-chunk") {
            system {
                +"You are a content summarizer. Analyze the provided content chunk and generate a concise summary that captures all key details."
                // An empty but non-null query still adds the focus line.
                if (query != null) {
                    +"Focus your summary on aspects relevant to the following query: $query"
                }
                +"Be concise yet thorough. Keep your summary as short as possible while retaining all important information."
            }

            user {
                +"The content chunk to summarize is as follows:"
                +content
                +"Please provide a summary that captures the key points and information from this chunk."
            }
        }

        // If the executor returns no messages, response.last() below throws
        // NoSuchElementException.
        val response = executor.execute(prompt = prompt, model = llm.model, tools = emptyList())
        // Takes the last message of the response as the summary.
        val summary = ChunkSummary(
            summary = response.last().content,
            content = content,
            index = index
        )

        logger.info { "Summarized chunk #${summary.index} - Length: ${content.length}, Summary: ${summary.summary}" }

        return summary
    }
}
