package ai.grazie.code.features.completion.tasks

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.jet.ContextItem
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.json.JSON
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive

/** Completes the code at an offset of a file through a gateway task. */
interface AiCompletionTask<Path> {
    /** The task call for [offset] in [path], or null when there is no document at [path]. */
    suspend fun call(path: Path, offset: Int, language: String, context: List<ContextItem>): TaskCall?

    /** The part of the model's [answer] that is inserted. */
    fun postprocess(answer: String): String
}

/**
 * The prefix keeps the 1,500 tokens nearest the caret. For example, a 3,000-token prefix keeps
 * only its last 1,500.
 */
private const val PREFIX_TOKENS = 1_500
/**
 * The suffix keeps only the first 500 tokens after the caret.
 */
private const val SUFFIX_TOKENS = 500

/**
 * A completion task on the document text around the offset: the prefix and suffix are cut to
 * token budgets, and the file is named by its path below the workspace root that holds it.
 * One-line tasks keep only the first line of the answer.
 */
abstract class DocumentAiCompletionTask<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fs: FileSystemProvider.Select<Path>,
    private val encoder: StarCoderTextEncoder,
    private val taskId: String,
    private val oneLine: Boolean,
) : AiCompletionTask<Path> {
    override suspend fun call(path: Path, offset: Int, language: String, context: List<ContextItem>): TaskCall? {
        val text = Documents.textByPath(documentProvider, path)?.toString() ?: return null
        // The first root that can relativize the path names the file. A file outside every root is
        // sent with its full path string.
        val filepath = workspaceProvider.roots.firstNotNullOfOrNull { fs.relativize(it, path) } ?: fs.toPathString(path)
        // offset must lie in 0..text.length, or substring throws. The prefix is cut from its end
        // and the suffix from its start, so the text nearest the caret survives the budgets.
        return TaskCall(
            taskId,
            mapOf(
                "prefix" to JsonPrimitive(encoder.takeLastTokens(text.substring(0, offset), PREFIX_TOKENS)),
                "suffix" to JsonPrimitive(encoder.takeFirstTokens(text.substring(offset), SUFFIX_TOKENS)),
                "filepath" to JsonPrimitive(filepath),
                "language" to JsonPrimitive(language),
                "context" to JSON.json.encodeToJsonElement(ListSerializer(ContextItem.serializer()), context),
            ),
        )
    }

    /**
     * For one-line tasks, everything from the first newline on is dropped: "x = 1\ny = 2" gives "x
     * = 1". An answer with no newline is kept whole. Multi-line answers only lose trailing
     * whitespace.
     */
    override fun postprocess(answer: String): String = if (oneLine) answer.substringBefore('\n') else answer.trimEnd()
}
