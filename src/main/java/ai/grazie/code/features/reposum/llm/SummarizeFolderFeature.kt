/*
 * Summarizes a folder tree bottom-up: each file goes to the file feature, and each subfolder is
 * summarized recursively by this same method. The child summaries are then joined into one prompt
 * for a second summarizer pass. Children are processed one at a time in listing order. A tree
 * therefore costs one model call per file, plus one per folder that has two or more counted
 * entries.
 */
package ai.grazie.code.features.reposum.llm

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.features.reposum.model.FileSummary
import ai.grazie.code.features.reposum.model.FolderSummary
import ai.grazie.code.features.reposum.model.Summary
import ai.grazie.code.features.summarize.ContentSummarizerFeature
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.text.text

class SummarizeFolderFeature<Path>(
    private val executor: PromptExecutor,
    private val file: SummarizeFileFeature<Path>,
    private val select: FileSystemProvider.Select<Path>,
) : AiCodeFeature {
    private val summarizer = ContentSummarizerFeature(executor)

    suspend fun summarize(path: Path, request: String? = null): FolderSummary {
        val content = mutableListOf<Summary>()
        for (entry in select.list(path)) {
            // Entries whose metadata is null are skipped, so a folder holding only such entries is
            // treated as empty.
            when (select.metadata(entry)?.type) {
                FileMetadata.FileType.File -> content.add(file.summarize(entry, request))
                FileMetadata.FileType.Directory -> content.add(this@SummarizeFolderFeature.summarize(entry, request))
                null -> Unit
            }
        }

        // An empty folder gets a fixed text and no model call, and its path is the plain toString
        // of the path rather than the absolute form used below.
        if (content.isEmpty())
            return FolderSummary(
                "The folder is empty and contains no files or subfolders", path.toString(), listOf()
            )

        val prompt = text {
            +"The folder contains the following entries with their summaries:"
            // Each child adds a label line, File or Subfolder, with its path, followed by a line
            // with its summary.
            content.forEach {
                when (it) {
                    is FileSummary -> {
                        +"File: ${it.path}"
                        +"Summary: ${it.summary}"
                    }

                    is FolderSummary -> {
                        +"Subfolder: ${it.path}"
                        +"Summary: ${it.summary}"
                    }
                }
            }
        }

        // A single entry is returned as is, without another summarization pass
        if (content.size == 1)
            return FolderSummary(content.single().summary, select.toAbsolutePathString(path), content)

        // The request given for this folder is the same one forwarded to every child call above,
        // so one request shapes the whole tree.
        val summary = summarizer.summarize(prompt, request).summary
        val absolutePath = select.toAbsolutePathString(path)

        // The child summaries are stored, so callers can walk the tree.
        return FolderSummary(summary, absolutePath, content).also {
            logger.info { "Type: Folder; Path: ${it.path}; Summary: ${it.summary}" }
        }
    }

    companion object {
        val logger: MPPLogger = LoggerFactory.create("ai.grazie.code.features.reposum.llm.SummarizeFolderFeature")
    }
}
