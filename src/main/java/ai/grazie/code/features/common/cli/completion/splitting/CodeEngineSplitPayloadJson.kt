/*
 * Serializable record for one split's settings: strategy type, end strategy, language, engine
 * version and optional postprocessing. Two fields use the hyphenated JSON keys "end-type" and
 * "ce-version".
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.model.Language

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeEngineSplitPayloadJson(
    val type: String,
    @SerialName("end-type")
    val endType: SplittingEndStrategy?,
    val language: String,
    @SerialName("ce-version")
    val codeEngineVersion: String,

    val postprocessing: String? = null
) {
    companion object {
        /**
         * Fallback for every field: unknown type, language and version, with the All end strategy
         * and no postprocessing.
         */
        val DEFAULT = CodeEngineSplitPayloadJson(SplittingStrategy.Unknown.id, SplittingEndStrategy.All, Language.unknown.name, "Unknown")
    }
}
