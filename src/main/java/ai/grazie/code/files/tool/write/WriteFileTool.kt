/*
 * Exposes writing a text file as an agent tool. The model sends an absolute path string and the
 * text, and `execute` turns the path into the provider's own path type. It writes the text as
 * UTF-8 bytes, then asks the provider for a file entry at that path to return inside `Result`.
 * `Result` shows that entry as Markdown by default or as XML on request, and serializes itself as
 * JSON. The companion's descriptor is what the model sees, and `argsSerializer` decodes each
 * call's JSON into `Args`.
 */
package ai.grazie.code.files.tool.write

import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.entry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.core.tools.validateNotNull
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * `Path` is whatever type the provider uses, and this class never builds paths itself; it only
 * converts the string argument through the provider.
 */
class WriteFileTool<Path>(private val write: FileSystemProvider.ReadWrite<Path>) :
    Tool<WriteFileTool.Args, WriteFileTool.Result>() {

    /**
     * The property names must match the parameter names "path" and "content" in the descriptor,
     * because decoding goes by those keys.
     */
    @Serializable
    data class Args(
        val path: String,
        val content: String,
    ) : Tool.Args

    @Serializable
    data class Result(
        val entry: FileSystemEntry.File,
    ) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> =  serializer()

        fun toXML() = xml {
            tag("written") {
                entry(entry)
            }
        }

        fun toMarkdown() = markdown {
            h2("Written")
            entry(entry)
        }

        /**
         * `toString` delegates here, so plain string conversion gives the same Markdown as
         * `toStringDefault`.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer = Args.serializer()
    /**
     * Qualified with `Companion` because the property has the same name as the companion's `val`,
     * and every instance shares that one descriptor.
     */
    override val descriptor = Companion.descriptor

    companion object {
        /**
         * Creating parent directories and overwriting, as the description promises, depend on
         * `FileSystemProvider.write`, not on this class.
         */
        val descriptor = ToolDescriptor(
            name = "write_file",
            description = markdown {
                +"Writes the provided text content to a file at the specified path."
                +"This tool creates or modifies text files in the file system at absolute path locations."
                +"It should be used when you need to create new files or fully rewrite the file."
                +"The tool accepts absolute file system paths (e.g., '/home/user/document.txt') and the content to write."
                +"This tool will automatically create any required parent directories if they don't exist."
                +"If the file already exists, its contents will be completely overwritten without warning."
                +"This tool does NOT:"
                bulleted {
                    item("Handle binary data formats properly - use it only for text content")
                    item("Append to existing files - it always overwrites")
                    item("Perform permission checks beyond basic system access")
                    item("Create backups of existing files before overwriting")
                }
                +"Example scenarios for using this tool:"
                bulleted {
                    item("Creating configuration files with specific settings")
                    item("Saving generated code to a new file")
                    item("Writing documentation or notes to disk")
                    item("Updating existing text files with new content")
                }
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"The absolute path where the file content should be written."
                        +"Must be a complete and valid path within the current file system."
                        +"Examples: \"/home/user/project/config.json\" or \"/home/user/notes.txt\""
                        +"The tool will create any necessary parent directories if they don't exist."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "content",
                    description = markdown {
                        +"The text content that will be written into the file."
                        +"This should be plain text content appropriate for the target file type."
                        +"For structured data formats like JSON or YAML, ensure the content follows proper formatting."
                        +"Binary data formats are not supported and may result in data corruption."
                    },
                    type = ToolParameterType.String
                )
            )
        )
    }

    override suspend fun execute(args: Args): Result {
        // Nothing here checks that the string is absolute; a relative or malformed path is handled
        // however `fromAbsoluteString` handles it.
        val path = write.fromAbsoluteString(args.path)

        // The whole text is passed in one call as UTF-8 bytes, so for example "é" is written as
        // two bytes.
        write.write(path, args.content.encodeToByteArray())

        // If the provider returns no entry after the write, the call fails with this message. If
        // the entry is not a file, such as a directory at that path, the cast throws instead.
        val entry = validateNotNull(
            FileSystemEntry.of(path, write)
        ) { "File does not exist after write: ${args.path}" } as FileSystemEntry.File

        return Result(entry)
    }
}
