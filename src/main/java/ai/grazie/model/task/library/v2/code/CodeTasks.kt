package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall

/** Explains [selection] of [document]. */
object CodeExplainTask {
    /**
     * The whole [document] is sent along with [selection], so the payload grows with the file's
     * size.
     */
    fun default(selection: String, document: String, programmingLanguage: String) =
        TaskCall.of("code-explain:default", "selection" to selection, "document" to document, "language" to programmingLanguage)
}

/** Looks for errors in [selection] of [document]. */
object CodeFindErrorsTask {
    fun default(selection: String, document: String, programmingLanguage: String) =
        TaskCall.of("code-find-errors:default", "selection" to selection, "document" to document, "language" to programmingLanguage)
}

/** Generates code as [instructions] say, to go between [prefix] and [suffix]. */
object CodeGenerateTask {
    /**
     * Sends no selection, only the surrounding code, unlike CodeRewriteTask.
     */
    fun default(instructions: String, prefix: String, suffix: String, programmingLanguage: String) =
        TaskCall.of(
            "code-generate:default",
            "instructions" to instructions, "prefix" to prefix, "suffix" to suffix, "language" to programmingLanguage,
        )
}

/** Converts [snippet] from one programming language into another. */
object CodeConvertSnippetTask {
    /**
     * The languages go under the keys "source" and "target"; swapping the arguments converts in
     * the opposite direction.
     */
    fun default(snippet: String, sourceLanguage: String, targetLanguage: String) =
        TaskCall.of("code-convert-snippet:default", "snippet" to snippet, "source" to sourceLanguage, "target" to targetLanguage)
}
