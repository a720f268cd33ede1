/*
 * Serializable shape of one context item, with a nullable picker description.
 */
package ai.grazie.code.features.common.cli.completion.context

import kotlinx.serialization.Serializable

@Serializable
data class ContextItemJson(
    val path: String,
    val content: String,
    val language: String,
    val origin: String,
    val picker: String?,
)
