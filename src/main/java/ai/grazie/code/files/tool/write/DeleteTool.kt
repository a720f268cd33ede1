/*
 * Exposes deletion of a file-system path as an agent tool. The caller passes an absolute path
 * string in Args. execute resolves it through the read-write provider, checks that it exists and
 * has a parent, records a FileSystemEntry for it, and then asks the provider to delete the child
 * name under that parent. The recorded entry is returned in Result, which renders as Markdown by
 * default or as XML on request. The companion descriptor is shared by every instance and gives the
 * tool name, description and single required path parameter.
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
import ai.koog.agents.core.tools.validate
import ai.koog.agents.core.tools.validateNotNull
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Deletes a file or folder in the filesystem
 */
class DeleteTool<Path>(
    private val fs: FileSystemProvider.ReadWrite<Path>,
) : Tool<DeleteTool.Args, DeleteTool.Result>() {
    /**
     * Carries only the raw path string, which execute resolves as an absolute path.
     */
    @Serializable
    data class Args(val path: String) : Tool.Args

    /**
     * Holds the entry as it was before deletion, so the result can still describe something that
     * is now gone.
     */
    @Serializable
    data class Result(
        val entry: FileSystemEntry,
    ) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * Wraps the entry in a "deleted" tag for callers that want XML rather than the default
         * Markdown.
         */
        fun toXML(): String = xml {
            tag("deleted") {
                entry(entry)
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Deleted")
            entry(entry)
        }

        override fun toStringDefault(): String = toMarkdown()
        /**
         * Delegates to toStringDefault, so plain string conversion gives the same Markdown the
         * tool reports by default.
         */
        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer = Args.serializer()
    /**
     * Points at the companion's descriptor, so every instance exposes one shared object.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // The string is resolved as an absolute path, and that path is then used for all later
        // checks.
        val path = fs.fromAbsoluteString(args.path)
        validate(fs.exists(path)) { "Path does not exist, so nothing to delete: ${args.path}" }

        // The provider deletes by parent plus name, so a path without a parent, such as a root, is
        // rejected before anything is removed.
        val parent = validateNotNull(fs.parent(path)) { "Path ${args.path} has no parent directory" }
        val name = fs.name(path)
        // Must run before fs.delete, because the entry is read from the path while it still
        // exists; a null here also rejects the call.
        val entry = validateNotNull(FileSystemEntry.of(path = path, fs = fs)) {
            "File does not exist, so nothing to delete: ${args.path}"
        }

        // Only reached after all three checks pass, so a rejected call leaves the file system
        // unchanged.
        fs.delete(parent, name)
        return Result(entry)
    }

    companion object {
        /**
         * The text and parameter list here are what the model reads when it decides how to call
         * this tool.
         */
        val descriptor = ToolDescriptor(
            name = "delete_path",
            description = markdown {
                +"Permanently deletes a file or directory from the file system at the specified path."
                +"This tool removes files or entire directory structures from disk without moving them to any trash/recycle bin."
                +"It should be used when you need to clean up temporary files, remove unwanted content, or clear space."
                +"The tool accepts an absolute file system path (e.g., '/project/temp/old_file.txt') to identify what to delete."
                +"When deleting directories, all contained files and subdirectories will be recursively removed."
                +"This operation is permanent and cannot be undone - deleted content cannot be recovered."
                +"This tool does NOT:"
                // Lists the limits of the operation in the description text itself.
                bulleted {
                    item("Move files to a trash or recycle bin - deletion is immediate and permanent")
                    item("Prompt for confirmation before deletion - it executes immediately")
                    item("Create backups or archives of deleted content")
                    item("Support selective deletion within directories - entire paths are removed")
                }
                +"Example scenarios for using this tool:"
                bulleted {
                    item("Removing temporary files that are no longer needed")
                    item("Deleting old project directories after migration")
                    item("Cleaning up build artifacts or cache files")
                    item("Removing configuration files that may conflict with new settings")
                }
                +"⚠️ WARNING: Use this tool with extreme caution. Deleted files cannot be recovered."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"The absolute path of the file or directory to be permanently deleted."
                        +"Must be a complete and valid path to an existing file or directory."
                        +"Examples: \"/project/logs/old.log\" or \"/tmp/cache-directory\""
                        +"If deleting a directory, all contents will be recursively removed."
                        +"The path must exist or the operation will fail."
                    },
                    type = ToolParameterType.String,
                )
            )
        )
    }
}
