/*
 * Serializable request body holding a list of texts, a language that defaults to "en" and a
 * version that defaults to v3, plus a mutable builder whose build copies its three fields into the
 * data class.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NERAPIRequest(
    @SerialName("texts")
    val texts: List<String>,
    @SerialName("lang")
    val lang: String? = "en",
    @SerialName("version")
    val version: Version? = Version.v3,
) {
    class Builder {
        /**
         * Must be assigned before build runs, or reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var texts: List<String>
        var lang: String? = "en"
        var version: Version? = Version.v3

        internal fun build(): NERAPIRequest = NERAPIRequest(
            texts = texts,
            lang = lang,
            version = version,
        )
    }
}
