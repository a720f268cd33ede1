/*
 * Lets an agent change one file by a search-and-replace edit. execute turns the absolute path
 * string into a path and reads the current text, unless the patch rewrites the whole file. It then
 * hands text and patch to FilePatchApplier, writes the result back and returns the written file.
 * Failed checks go through the tool's validate helpers, so a missing file or an unmatched original
 * ends the call with its message before anything is written.
 */
package ai.grazie.code.features.edit

import ai.grazie.code.features.edit.patch.FilePatch
import ai.grazie.code.features.edit.patch.applier.FilePatchApplier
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

/**
 * Edits a file by a search/replace patch: the original text is looked up exactly, then by tokens
 * ignoring whitespace and letter case, and its first occurrence is replaced.
 */
class EditFileTool<Path>(private val fs: FileSystemProvider.ReadWrite<Path>) : Tool<EditFileTool.Args, EditFileTool.Result>() {
    /**
     * The arguments as the model sends them; path is read with fromAbsoluteString, so it must be
     * absolute.
     */
    @Serializable
    data class Args(val path: String, val original: String, val replacement: String) : Tool.Args

    @Serializable
    data class Result(val file: FileSystemEntry.File) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * The text form is a Markdown heading followed by the file entry, and toString returns the
         * same text.
         */
        override fun toStringDefault(): String = markdown {
            h2("Edited")
            file(file)
        }

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        val path = fs.fromAbsoluteString(args.path)
        val patch = FilePatch(args.original, args.replacement)
        // A rewrite needs no existing file: the content stays empty and the replacement becomes
        // the whole text, so this path also creates new files.
        val content = if (patch.isRewrite) "" else {
            validate(fs.isFile(path)) { "File does not exist: ${args.path}" }
            fs.text(path)
        }
        // Null means none of the matching strategies found the original, for example when the file
        // changed after the model read it.
        val edited = validateNotNull(FilePatchApplier.apply(content, patch)) {
            "The original text was not found in ${args.path}"
        }
        // The edited text is written as UTF-8 bytes in place of the old content.
        fs.write(path, edited.encodeToByteArray())
        // The entry carries the edited text as its content; a null entry is reported as a missing
        // file.
        val file = FileSystemEntry.File.of(path, FileSystemEntry.File.Content.of(edited), fs)
        return Result(validateNotNull(file) { "File does not exist after edit: ${args.path}" })
    }

    companion object {
        /**
         * The descriptor the agent sees; its three parameter names match the fields of Args.
         */
        val descriptor = ToolDescriptor(
            name = "edit_file",
            description = markdown {
                +"Edits the file at the given absolute path by replacing one piece of its text."
                +"The original text is searched exactly first, then ignoring whitespace and letter case; its first occurrence is replaced."
                +"An empty original writes the replacement as the whole new file; an empty replacement deletes the original text."
                +"Keep the original short but unique in the file."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor("path", "The absolute path of the file to edit.", ToolParameterType.String),
                ToolParameterDescriptor("original", "The exact text to replace, or an empty string to rewrite the whole file.", ToolParameterType.String),
                ToolParameterDescriptor("replacement", "The text to put in its place.", ToolParameterType.String),
            ),
        )
    }
}
