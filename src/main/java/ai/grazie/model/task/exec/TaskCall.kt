package ai.grazie.model.task.exec

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** A call of the gateway task [id] (e.g. "code-rewrite:default") with its named parameters. */
@Serializable
data class TaskCall(val id: String, val parameters: Map<String, JsonElement>) {
    /**
     * In [of], a repeated parameter name keeps only its last value, since associate overwrites
     * earlier ones.
     */
    companion object {
        /** A call whose parameters are all texts; null values are sent as JSON null. */
        fun of(id: String, vararg parameters: Pair<String, String?>) =
            TaskCall(id, parameters.associate { (k, v) -> k to (v?.let(::JsonPrimitive) ?: JsonNull) })
    }
}
