/*
 * Holds a file path, its text split into prefix, middle and suffix, context items and a
 * code-engine payload, for kotlinx serialization.
 */
package ai.grazie.code.features.common.cli.completion.context

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are serialized under the JSON keys "contexts" and "code-engine" rather than their
 * Kotlin names.
 */
@Serializable
data class SplitAndContextJson(
    val path: String,
    val prefix: String,
    val middle: String,
    val suffix: String,
    @SerialName("contexts") val contextItems: List<ContextItemJson>,
    @SerialName("code-engine") val codeEngine: CodeEngineSplitAndContextPayloadJson,
)
