/*
 * Holds the input passed to text-translate; its JSON keys are "text" and "lang".
 */
package ai.grazie.gen.tasks.text.translate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TextTranslateTaskParams(
    @SerialName("text")
    val text: String,
    @SerialName("lang")
    val lang: String
)
