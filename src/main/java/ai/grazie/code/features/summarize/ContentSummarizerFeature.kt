package ai.grazie.code.features.summarize

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.summarize.llm.ChunkSummarizer
import ai.grazie.code.features.summarize.model.ChunkSummary
import ai.grazie.code.features.summarize.model.ContentSummary
import ai.grazie.code.features.summarize.model.SummarizationLLMProfile
import ai.grazie.code.features.summarize.utils.ContentSplitter
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.koog.prompt.executor.model.PromptExecutor

/**
 * Splits content into model-sized chunks and summarizes each one with the same model profile, so
 * chunk sizes match what the summarizer can take.
 */
class ContentSummarizerFeature(executor: PromptExecutor) : AiCodeFeature {

    private val splitter = ContentSplitter(llm = SummarizationLLMProfile.GeminiFlashLite)
    private val chunkSummarizer = ChunkSummarizer(
        executor = executor,
        llm = SummarizationLLMProfile.GeminiFlashLite,
    )

    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.summarize.ContentSummarizerFeature")
    }

    /**
     * Summarizes content, optionally focusing on aspects related to a user query
     * @param content The content to summarize
     * @param query Optional query to focus the summarization on specific aspects while not disregarding the rest
     * @return ContentSummary containing the combined chunk summaries of the content
     */
    suspend fun summarize(
        content: String,
        query: String? = null,
        enableHierarchy: Boolean = true,
    ): ContentSummary {
        // Only lengths are logged here, never the content itself.
        logger.info { "Starting summarization of content (length: ${content.length})" }

        // Split content into optimally sized chunks
        val chunks = splitter.splitContent(content)
        logger.info { "Split content into ${chunks.size} chunks" }

        // Summarize each chunk
        val chunkSummaries = chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(
                content = chunk,
                index = index,
                query = query
            )
        }

        // Chunks are summarized one after another in index order, so the joined text keeps the
        // source order. Empty content gives no chunks and an empty summary.
        val combinedSummary = chunkSummaries.joinToString(" ") { it.summary }

        // No overall summary is produced here; enableHierarchy is not read, so callers always get
        // null.
        return ContentSummary(
            summary = combinedSummary,
            hierarchicalSummary = null,
            query = query
        )
    }

    /**
     * Summarizes content with focus on specific aspects related to the query
     * @param query The specific question to focus the summary on
     */
    suspend fun summarizeByChunks(
        content: String,
        query: String? = null,
    ): List<ChunkSummary> {
        // Unlike summarize, this keeps each chunk's original text and index, so callers can map
        // summaries back to their source.
        val chunks = splitter.splitContent(content)
        return chunks.mapIndexed { index, chunk ->
            chunkSummarizer.summarize(
                content = chunk,
                index = index,
                query = query
            )
        }
    }
}
