/*
 * Exposes folder listing as an agent tool. execute turns the absolute path string into a Path,
 * checks that it is a directory, and asks the two-argument list call for a FileSystemEntry tree
 * down to the requested depth. The result is serialized as JSON and, when shown as text, rendered
 * as markdown through the entry builder.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory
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
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Lists a folder's tree down to the given depth. */
class ListFolderTool<Path>(private val fs: FileSystemProvider.ReadOnly<Path>) : Tool<ListFolderTool.Args, ListFolderTool.Result>() {
    /**
     * depth counts levels from the folder's own entries; values below 1 behave like 1.
     */
    @Serializable
    data class Args(val path: String, val depth: Int = 1) : Tool.Args

    @Serializable
    data class Result(val root: FileSystemEntry) : ToolResult.JSONSerializable<Result> {
        /**
         * Lets the tool framework serialize the result with the generated serializer.
         */
        override fun getSerializer(): KSerializer<Result> = serializer()

        override fun toStringDefault(): String = markdown { entry(root) }

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    /**
     * Every instance shares the single descriptor held in the companion.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * Example: depth 3 calls list with 2, and depth 0 or 1 both call it with 0.
     */
    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // This check comes first, so a missing path or a file path gives the folder error before
        // list is reached; list can still return null afterwards, and validateNotNull reports that
        // with the same message.
        validate(fs.isDirectory(path)) { "Folder does not exist: ${args.path}" }
        // depth 0 lists the direct children (see list), so the tool's depth counts levels below them.
        val root = validateNotNull(fs.list(path, maxOf(args.depth - 1, 0))) { "Folder does not exist: ${args.path}" }
        return Result(root)
    }

    companion object {
        /**
         * The parameter names here must match the Args fields, because argsSerializer decodes the
         * agent's arguments by those names.
         */
        val descriptor = ToolDescriptor(
            name = "list_folder",
            description = markdown {
                +"Lists the files and folders inside the folder at the given absolute path, as a tree."
                +"Folders that hold a single entry are unwrapped, so long single-folder chains are shown whole."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "The absolute path of the folder to list, e.g. '/home/user/project/src'.",
                    type = ToolParameterType.String,
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "depth",
                    description = "How many levels of the tree to show; 1 (the default) shows the folder's own entries.",
                    type = ToolParameterType.Integer,
                )
            ),
        )
    }
}
