/*
 * Routes a summary request for a path to the file or folder summarizer, chosen by the type that
 * the read-only file system reports.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.llm.SummarizeFileFeature
import ai.grazie.code.features.reposum.llm.SummarizeFolderFeature
import ai.grazie.code.features.reposum.model.Summary
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.koog.prompt.executor.model.PromptExecutor

class RepoSum<Path>(
    executor: PromptExecutor,
    val fs: FileSystemProvider.ReadOnly<Path>,
) : AiCodeFeature {
    private val file = SummarizeFileFeature(executor, fs)
    /**
     * The folder summarizer is given the file summarizer, so both use this one instance and the
     * same executor.
     */
    private val folder = SummarizeFolderFeature(executor, file, fs)

    suspend fun summarize(path: Path, request: String? = null): Summary {
        val metadata = fs.metadata(path)

        return when (metadata?.type) {
            FileMetadata.FileType.File -> file.summarize(path, request)
            FileMetadata.FileType.Directory -> folder.summarize(path, request)
            // A missing metadata or a null type throws IllegalStateException instead of returning
            // a summary.
            null -> error("Cannot determine type of path: $path")
        }
    }
}
