/*
 * Moves a file or directory through a read-write file system provider and reports what moved
 * where, as an agent tool. The call path runs through execute: it parses both absolute path
 * strings, snapshots the source entry, asks the provider to move, then re-reads the target entry.
 * The Result pairs the two snapshots and renders them as Markdown by default or as XML on request.
 * The companion descriptor gives the tool name and parameter schema, and the instance descriptor
 * points back to it.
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
 * Path is the provider's own path type, so the tool never handles paths itself beyond converting
 * from strings with fs.
 */
class MoveTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<MoveTool.Args, MoveTool.Result>() {
    /**
     * Field names use snake_case so the deserialized JSON keys line up with the parameter names
     * declared in the companion descriptor; renaming one without the other breaks argument
     * parsing.
     */
    @Serializable
    data class Args(
        val source_path: String,
        val target_path: String,
    ) : Tool.Args

    @Serializable
    data class Result(val source: FileSystemEntry, val target: FileSystemEntry) : ToolResult.JSONSerializable<Result> {
        /**
         * Returns the plugin-generated serializer so the framework can encode a Result as JSON.
         */
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * Wraps both entries in a moved element, with source and target children each holding one
         * rendered entry.
         */
        fun toXML(): String = xml {
            tag("moved") {
                tag("source") {
                    entry(source)
                }
                tag("target") {
                    entry(target)
                }
            }
        }

        /**
         * Uses an h2 heading followed by one h3 section per entry, source first.
         */
        fun toMarkdown(): String = markdown {
            h2("Moved")

            h3("Source")
            entry(source)

            h3("Target")
            entry(target)
        }

        /**
         * Markdown is the default text form, and toString delegates here, so string interpolation
         * of a Result yields the Markdown view.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override suspend fun execute(args: Args): Result {
        val sourcePath = fs.fromAbsoluteString(args.source_path)
        // The source entry is captured before the move because afterwards the source path normally
        // no longer exists.
        val source = FileSystemEntry.of(sourcePath, fs)

        // A null entry counts as a missing source, and validateNotNull fails with this message
        // before anything is moved.
        val sourceEntry = validateNotNull(source) { "Source path does not exist: ${args.source_path}" }

        val targetPath = fs.fromAbsoluteString(args.target_path)
        // Any error from the provider's move propagates unchanged, and no Result is built in that
        // case.
        fs.move(sourcePath, targetPath)

        // Reading the target again confirms the move produced something at the destination and
        // describes its new state.
        val target = FileSystemEntry.of(targetPath, fs)
        val targetEntry = validateNotNull(target) { "Target path does not exist after move: ${args.target_path}" }

        return Result(sourceEntry, targetEntry)
    }

    companion object {
        /**
         * Kept in the companion so the schema is available without an instance; the
         * requiredParameters names must match the Args fields exactly.
         */
        val descriptor = ToolDescriptor(
            name = "move_path",
            description = markdown {
                +"Moves a file or directory from the source path to the target path."
                +"This tool relocates files or directories within the file system, changing their location while preserving content."
                +"It should be used when you need to reorganize file structures, rename files, or change their directory location."
                +"The tool accepts absolute file system paths for both source and destination locations."
                +"When moving directories, all nested content (files and subdirectories) are automatically included in the move operation."
                +"This is a cut-and-paste operation, not copy-and-paste - the original location will no longer contain the moved items."
                +"This tool does NOT:"
                // These caveats describe provider behaviour that this tool does not check or
                // enforce.
                bulleted {
                    item("Create copies of the files or directories - it relocates the original")
                    item("Merge directories - if the target directory exists, behavior depends on the file system")
                    item("Handle collisions - if a file already exists at the target path, it may be overwritten without warning")
                    item("Move across different file systems or storage drives (in some implementations)")
                }
                +"Example scenarios for using this tool:"
                bulleted {
                    item("Renaming a file by moving it to a new path with a different name")
                    item("Reorganizing project structure by moving files or directories to new locations")
                    item("Moving completed work to archive directories")
                    item("Relocating configuration files to standard system locations")
                }
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "source_path",
                    description = markdown {
                        +"The current absolute path of the file or directory to be moved."
                        +"Must be a complete and valid path to an existing file or directory."
                        +"Examples: \"/project/old-name.txt\" or \"/project/src/deprecated-folder\""
                        +"The source must exist or the operation will fail."
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "target_path",
                    description = markdown {
                        +"The destination absolute path where the file or directory should be moved to."
                        +"Must be a complete and valid path within the current file system."
                        +"Examples: \"/project/new-name.txt\" or \"/project/src/updated-folder\""
                        +"Parent directories in the target path must exist, or the operation will fail."
                        +"If moving a file and a file already exists at the target path, it may be overwritten depending on implementation."
                    },
                    type = ToolParameterType.String
                )
            )
        )
    }

    /**
     * Returns the shared companion descriptor, so every instance advertises the same name and
     * schema.
     */
    override val descriptor: ToolDescriptor = MoveTool.descriptor
}
