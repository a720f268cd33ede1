package ai.grazie.utils.attributes

import ai.grazie.utils.json.JSON
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Named parameters sent along with a request, each a JSON value under its key.
 */
@Serializable
data class Attributes(val values: Map<String, JsonElement> = emptyMap()) {
    /**
     * Keys keep insertion order; calling json again with the same key replaces the earlier value.
     */
    class Builder {
        private val values = LinkedHashMap<String, JsonElement>()

        /** Stores [value], a JSON document, parsed, so it travels as JSON and not as a string. */
        fun json(key: String, value: String) {
            // Throws when value is not valid JSON, so a bad value fails while building, not when
            // the request is sent.
            values[key] = JSON.parse(JsonElement.serializer(), value)
        }

        /**
         * toMap copies the entries, so later calls on this builder leave a built Attributes
         * unchanged.
         */
        fun build() = Attributes(values.toMap())
    }

    companion object {
        fun build(block: Builder.() -> Unit): Attributes = Builder().apply(block).build()
    }
}
