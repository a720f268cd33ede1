/*
 * Exposes reading a single file as an agent tool. execute parses the absolute path, confirms that
 * a regular file is there, decodes the whole file as UTF-8 and wraps the text in a
 * FileSystemEntry.File. The result serializes as JSON and renders as markdown through the file
 * builder.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.text
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.file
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

/** Reads a text file whole. */
class ReadFilesTool<Path>(private val fs: FileSystemProvider.ReadOnly<Path>) : Tool<ReadFilesTool.Args, ReadFilesTool.Result>() {
    @Serializable
    data class Args(val path: String) : Tool.Args

    @Serializable
    data class Result(val file: FileSystemEntry.File) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * toString gives this same markdown form.
         */
        override fun toStringDefault(): String = markdown { file(file) }

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        // Checked before reading, so a folder or a missing path gives a tool error instead of a
        // read attempt.
        validate(fs.isFile(path)) { "File does not exist: ${args.path}" }
        // Reads all bytes at once; malformed UTF-8 sequences become the replacement character
        // rather than causing a failure.
        val content = FileSystemEntry.File.Content.of(fs.text(path))
        // File.of may return null, and validateNotNull reports that as the same missing-file
        // error.
        return Result(validateNotNull(FileSystemEntry.File.of(path, content, fs)) { "File does not exist: ${args.path}" })
    }

    companion object {
        /**
         * The parameter name "path" must match the Args field so the arguments decode.
         */
        val descriptor = ToolDescriptor(
            name = "read_file",
            description = markdown {
                +"Reads the whole text of the file at the given absolute path."
                +"Use it to see a file's content before changing or citing it; it does not list folders."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "The absolute path of the file to read, e.g. '/home/user/project/build.gradle.kts'.",
                    type = ToolParameterType.String,
                )
            ),
        )
    }
}
