package ai.grazie.code.files.tool.write

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.directory
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.core.tools.fail
import ai.koog.agents.core.tools.validateNotNull
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Tool for creating directories in the file system.
 *
 * This tool allows you to create new directories, including any necessary parent directories,
 * in the application's file system. All paths must be provided as absolute paths.
 * If the directory already exists, the tool will return successfully without making changes.
 *
 * Note: This tool does NOT remove existing directories, create files, or modify directory
 * permissions. It only creates directory structures.
 *
 * @property fs The file system provider used for interacting with the file system
 */
class CreateFolderTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) :
    Tool<CreateFolderTool.Args, CreateFolderTool.Result>() {

    /**
     * Arguments for the create_folders tool.
     *
     * @property path The absolute path where the directory should be created
     */
    @Serializable
    data class Args(val path: String) : Tool.Args

    /**
     * Result of creating a directory.
     *
     * @property entry The created directory entry with its complete structure
     */
    @Serializable
    data class Result(val entry: FileSystemEntry.Folder) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * The XML form wraps the directory listing in a single "created" tag, while the Markdown
         * form uses a "Created" heading instead.
         */
        fun toXML(): String = xml {
            tag("created") {
                directory(entry)
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Created")
            directory(entry)
        }

        /**
         * The default string form is Markdown, so toString and toStringDefault give the same text
         * as toMarkdown.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer = Args.serializer()

    /**
     * The instance descriptor points to the shared companion descriptor, so every instance
     * advertises the same name and parameters.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // The argument must be an absolute path string; relative input is not resolved against any
        // working directory here.
        val path = fs.fromAbsoluteString(args.path)
        // The parent is resolved before any existence check, so a path with no parent, such as a
        // root, fails here even if the directory already exists.
        val parent = fs.parent(path).validateNotNull { "Path has no parent directory" }

        // Check if directory already exists
        val metadata = fs.metadata(path)
        // A null metadata means nothing exists at the path, so the final branch creates the
        // directory; an existing directory is left untouched, which makes repeated calls with the
        // same path succeed.
        if (metadata?.type == FileMetadata.FileType.Directory) {
            // Directory already exists, no action needed
        } else if (metadata?.type == FileMetadata.FileType.File) {
            // Path exists but is a file, not a directory
            fail("File already exists at ${args.path} when trying to create a directory.")
        } else {
            // Create the directory and any necessary parent directories
            fs.create(parent, fs.name(path), FileMetadata.FileType.Directory)
        }

        // The cast relies on the path now being a directory: either it already was one, or the
        // create call above just made it; a file at the path has already failed before this point.
        val folder = FileSystemEntry.of(path, fs) as FileSystemEntry.Folder

        return Result(folder)
    }

    companion object {
        /**
         * Tool descriptor for the create_folders tool.
         *
         * Provides the name, description, and parameter specifications for the tool.
         */
        val descriptor = ToolDescriptor(
            name = "create_folders",

            description = markdown {
                +"Creates a new directory at the specified path, including any required parent directories."
                +"This tool establishes directory structures in the file system for organizing and storing files."
                +"It should be used when you need to set up folder hierarchies before saving files or organizing content."

                +"The tool accepts an absolute file system path (e.g., '/project/src/components') and creates all necessary directories."
                +"All parent directories in the path will be automatically created if they don't exist."
                +"If the directory already exists, the tool will return successfully without making changes."

                +"This tool does NOT:"
                // These bullets describe the tool's behaviour to the caller and should stay in
                // step with execute, which never deletes or changes an existing directory.
                bulleted {
                    item("Remove or modify existing directories")
                    item("Create files - only directory structures")
                    item("Modify permissions on existing directories")
                    // This matches the branch in execute where an existing directory is returned
                    // without a create call.
                    item("Fail if the directory already exists - it succeeds with the existing directory")
                }

                +"Example scenarios for using this tool:"
                bulleted {
                    item("Setting up project directory structures before beginning development")
                    item("Creating organized folder hierarchies for document storage")
                    item("Establishing output directories for generated content")
                    item("Creating necessary subdirectories before file operations")
                }
            },

            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"The absolute path where the directory structure should be created."
                        +"Must be a complete and valid path within the current file system."
                        +"Examples: \"/project/src/utils\" or \"/data/output/reports\""
                        +"All intermediate directories will be created automatically if they don't exist."
                        +"If the specified directory already exists, the operation succeeds without changes."
                    },
                    type = ToolParameterType.String
                )
            )
        )
    }
}
