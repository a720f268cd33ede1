package ai.grazie.gen.tasks.code.findErrors

import kotlinx.serialization.Serializable

/**
 * Holds the parameters that CodeFindErrorsTaskDescriptor encodes into call data; language is
 * optional and defaults to null.
 */
@Serializable
public data class CodeFindErrorsTaskParams(
    val selection: String,
    val prefix: String,
    val suffix: String,
    val language: String? = null,
)
