/*
 * Models one validation error entry with a type, a location path given as a list of strings, and a
 * message, serialized under the keys type, loc and msg. Value equality covers all three fields. A
 * Builder gathers the fields before construction.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class ValidationErrorItem(
    @SerialName("type")
    public val type: kotlin.String,
    @SerialName("loc")
    public val loc: kotlin.collections.List<kotlin.String>,
    @SerialName("msg")
    public val msg: kotlin.String,
) {
    override fun toString(): String = buildString {
        append("ValidationErrorItem(")
        append("type=$type").append(", ")
        append("loc=$loc").append(", ")
        append("msg=$msg")
        append(")")
    }

    override fun equals(other: Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is ValidationErrorItem) return false
        if (type != other.type) return false
        if (loc != other.loc) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): kotlin.Int {
        // Folds the fields in declaration order, multiplying by 31 before each addition, so the
        // same values in another order give a different hash.
        var result = type.hashCode()
        result = 31 * result + loc.hashCode()
        result = 31 * result + msg.hashCode()
        return result
    }

    class Builder {
        /**
         * All three lateinit fields must be set before build, otherwise reading them throws.
         */
        lateinit var type: kotlin.String
        lateinit var loc: kotlin.collections.List<kotlin.String>
        lateinit var msg: kotlin.String

        internal fun build(): ValidationErrorItem = ValidationErrorItem(
            type = this.type,
            loc = this.loc,
            msg = this.msg,
        )
    }
}
