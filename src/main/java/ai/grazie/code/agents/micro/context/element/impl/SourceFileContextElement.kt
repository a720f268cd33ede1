/*
 * Renders the text of one file as markdown for the user-provided source files section of the agent
 * context, with an optional window of lines. Each call to toMarkdown reads the file again after
 * checking that it exists and is a regular file.
 */
package ai.grazie.code.agents.micro.context.element.impl

import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextSection
import ai.grazie.code.agents.micro.context.element.UserProvidedSourceFilesContextSection
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.text
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.file
import ai.koog.prompt.markdown.markdown

public class SourceFileContextElement<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val path: Path,
    private val skipLines: Int = 0,
    private val takeLines: Int = MAX_FILE_LINES,
) : WrenchAgentContextElement {
    override val section: WrenchAgentContextSection
        get() = UserProvidedSourceFilesContextSection

    override suspend fun toMarkdown(): String {
        // Both checks throw IllegalArgumentException before any read, so a missing path and a
        // non-file path give different messages.
        require(fs.exists(path)) {
            "File $path does not exist"
        }

        require(fs.isFile(path)) {
            "File $path is not a file"
        }

        val text = fs.text(path)
        // skipLines and takeLines go to Content.of unchanged; their defaults are 0 and
        // MAX_FILE_LINES.
        val content = FileSystemEntry.File.Content.of(text, skipLines, takeLines)

        val file = FileSystemEntry.File.of(path, content, fs) ?: error("File $path does not exist")

        return markdown {
            file(file)
        }
    }

    public companion object {
        /**
         * Default number of lines taken from a file
         */
        private const val MAX_FILE_LINES: Int = 1000
    }
}
