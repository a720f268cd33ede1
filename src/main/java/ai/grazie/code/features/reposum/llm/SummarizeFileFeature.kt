/*
 * Produces a summary of one file: its bytes are read and decoded as UTF-8 text, then passed with
 * an optional request to a content summarizer. The resulting text is packed with the file's
 * absolute path and size into a FileSummary, which is logged before it is returned.
 */
package ai.grazie.code.features.reposum.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.model.FileSummary
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.koog.prompt.executor.model.PromptExecutor

class SummarizeFileFeature<Path>(executor: PromptExecutor, private val read: FileSystemProvider.Read<Path>) : AiCodeFeature {
    private val summarizer = ContentSummarizerFeature(executor)

    /**
     * The request is forwarded unchanged to the summarizer, and null is passed through as it is.
     */
    suspend fun summarize(path: Path, request: String? = null): FileSummary {
        val summary = summarizer.summarize(
            read.read(path).decodeToString(),
            request
        ).summary
        val absolutePath = read.toAbsolutePathString(path)
        val size = read.size(path)

        return FileSummary(summary, absolutePath, size).also {
            logger.info { "Type: File; Path: ${it.path}; Summary: ${it.summary}" }
        }
    }


    companion object {
        private val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.reposum.llm.SummarizeFileFeature")
    }
}
