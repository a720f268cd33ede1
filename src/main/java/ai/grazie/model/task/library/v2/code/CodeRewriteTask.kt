package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall

/** Rewrites [selection] as [instructions] say, seeing the code around it. */
object CodeRewriteTask {
    /**
     * The language is sent under the key "language", not "programmingLanguage"; every value is
     * sent as text.
     */
    fun default(instructions: String, selection: String, prefix: String, suffix: String, programmingLanguage: String) =
        TaskCall.of(
            "code-rewrite:default",
            "instructions" to instructions, "selection" to selection,
            "prefix" to prefix, "suffix" to suffix, "language" to programmingLanguage,
        )
}
