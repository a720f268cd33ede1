/*
 * Maps a version string to an enum entry and back, writing each entry as its plain string and
 * reading any string that no entry matches as unknown_default_open_api instead of failing.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * values: v2, v3, unknown_default_open_api
 */
@Serializable(with = Version.Serializer::class)
enum class Version(val value: kotlin.String) {
    @SerialName(value = "v2") v2("v2"),
    @SerialName(value = "v3") v3("v3"),
    @SerialName(value = "unknown_default_open_api") unknown_default_open_api("unknown_default_open_api");

    internal object Serializer : KSerializer<Version> {
        private val baseSerializer = String.serializer()

        /**
         * Reusing the String descriptor makes the enum appear as a plain string in the serial
         * format.
         */
        override val descriptor: SerialDescriptor = baseSerializer.descriptor

        override fun serialize(encoder: Encoder, value: Version) {
            encoder.encodeSerializableValue(baseSerializer, value.value)
        }

        override fun deserialize(decoder: Decoder) : Version {
            val value = decoder.decodeSerializableValue(baseSerializer)
            // Example: "v4" matches no value, so it decodes as unknown_default_open_api rather
            // than throwing.
            return Version.entries.firstOrNull{ it.value == value} ?: unknown_default_open_api
        }
    }
}
