/*
 * Renders a listing of one directory as markdown for the user-provided directories section of the
 * agent context. The listing goes down to maxDepth levels, which defaults to 1, and is rebuilt on
 * every call to toMarkdown, so it shows the file system as it is at that moment.
 */
package ai.grazie.code.agents.micro.context.element.impl

import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextSection
import ai.grazie.code.agents.micro.context.element.UserProvidedDirectoriesContextSection
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.listDirectory
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.directory
import ai.koog.prompt.markdown.markdown

public class DirectoryContextElement<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>,
    private val path: Path,
    private val maxDepth: Int = 1,
) : WrenchAgentContextElement{
    override val section: WrenchAgentContextSection
        get() = UserProvidedDirectoriesContextSection

    override suspend fun toMarkdown(): String {
        // The cast assumes path names a folder; if listDirectory returns another kind of entry, a
        // ClassCastException is thrown.
        val directory = listDirectory(path, fs, maxDepth) as FileSystemEntry.Folder

        return markdown {
            directory(directory)
        }
    }
}
