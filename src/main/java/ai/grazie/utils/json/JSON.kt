package ai.grazie.utils.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * JSON encoding shared by the client and its models; unknown keys are ignored when reading.
 */
open class JSON(val json: Json) {
    inline fun <reified T> string(value: T): String = json.encodeToString(value)

    fun <T> parse(deserializer: DeserializationStrategy<T>, text: String): T = json.decodeFromString(deserializer, text)

    /**
     * encodeDefaults writes properties even when they hold their default value; explicitNulls =
     * false leaves null properties out of the output.
     */
    companion object Default : JSON(Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false })
}
