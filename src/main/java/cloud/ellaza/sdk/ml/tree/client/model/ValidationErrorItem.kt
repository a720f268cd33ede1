/*
 * Holds one serializable validation error made of a type string, a location path of strings and a
 * message. Equality and hashing compare all three fields by value, and the same-named factory
 * function fills a Builder in a lambda before constructing it.
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ValidationErrorItem(
    @SerialName("type")
    val type: String,
    @SerialName("loc")
    val loc: List<String>,
    @SerialName("msg")
    val msg: String
) {
    override fun toString() = buildString {
        append("ValidationErrorItem(")
        append("type=$type, ")
        append("loc=$loc, ")
        append("msg=$msg")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValidationErrorItem) return false
        if (type != other.type) return false
        if (loc != other.loc) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + loc.hashCode()
        result = 31 * result + msg.hashCode()
        return result
    }

    class Builder {
        lateinit var type: String
        lateinit var loc: List<String>
        lateinit var msg: String
        /**
         * Each of the three lateinit fields must be set in the block, otherwise reading it here
         * throws.
         */
        internal fun build() = ValidationErrorItem(type, loc, msg)
    }
}

fun ValidationErrorItem(block: ValidationErrorItem.Builder.() -> Unit): ValidationErrorItem = ValidationErrorItem.Builder().apply(block).build()
