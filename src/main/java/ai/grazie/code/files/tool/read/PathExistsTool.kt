/*
 * Checks whether an absolute path exists and reports the answer through an agent tool. The tool
 * parses the incoming path string with the read-only file system provider, looks up a file system
 * entry for it, and wraps that entry in a Result. Result renders the same answer as Markdown (also
 * used for toString), as XML, or as JSON through its serializer. A null entry means the path is
 * reported as not existing in every form.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.entry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.xml.xml
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The Path type is whatever the provider uses, and fs is the only source of path parsing and entry
 * lookup.
 */
class PathExistsTool<Path>(
    private val fs: FileSystemProvider.ReadOnly<Path>
) : Tool<PathExistsTool.Args, PathExistsTool.Result>() {

    @Serializable
    data class Args(
        val path: String
    ) : Tool.Args

    @Serializable
    data class Result(
        val entry: FileSystemEntry?
    ) : ToolResult.JSONSerializable<Result> {

        /**
         * Supplies the generated serializer so the framework can encode this Result as JSON.
         */
        override fun getSerializer(): KSerializer<Result> = PathExistsTool.Result.serializer()

        /**
         * Markdown is the default text form, and toString goes through here, so printing a Result
         * yields the Markdown report.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()

        fun toXML(): String = xml {
            // With no entry, the output is a bare does_not_exist tag rather than entry details.
            entry?.let { entry(it) } ?: tag("does_not_exist")
        }

        fun toMarkdown(): String = markdown {
            // A present entry prints "Exists" followed by its details, while a null entry falls to
            // the single line with "not" in bold.
            entry?.let {
                +"Exists"
                newline()
                entry(it)
            } ?: line {
                text("Does ").bold("not").text(" exist")
            }
        }
    }

    override val argsSerializer: KSerializer<Args>
        get() = Args.serializer()

    /**
     * Points at the companion value, so this metadata is also readable without constructing a
     * tool.
     */
    override val descriptor: ToolDescriptor = PathExistsTool.descriptor

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // The entry is passed on unchanged, and Result's renderers read a null one as a missing
        // path.
        val entry = FileSystemEntry.of(path, fs)

        return Result(entry)
    }

    companion object {
        /**
         * The model calls the tool as exists_path with one required string argument named path.
         */
        val descriptor: ToolDescriptor = ToolDescriptor(
            name = "exists_path",
            description = markdown {
                +"Checks if a file or directory exists at the specified path and returns a clear status."
                +"This tool verifies the existence of files and directories in the file system."
                +("It should be used when you need to confirm a path exists to " +
                        "recover from errors due to non-existent paths.")
                +("The tool accepts absolute file system paths (e.g., '/home/user/file.txt') " +
                        "and returns a result indicating existence.")
                +"This tool does NOT:"
                bulleted {
                    item("Create files or directories")
                    item("Modify file permissions")
                    item("Return file contents")
                    item("Accept relative paths without context")
                }

                +"Example scenarios for using this tool:"
                bulleted {
                    item("Validating a file or directory exists before attempting to read it")
                    item("Confirming a script or executable is present before running it")
                    item("Verifying a file or directory is not deleted or moved during execution")
                }
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = markdown {
                        +"The absolute file system path to check for existence."
                        +"Must be a complete path including filename if checking a file."
                        +"Examples: '/home/user/document.txt', '/usr/local/bin'"
                    },
                    type = ToolParameterType.String,
                )
            )
        )
    }
}
