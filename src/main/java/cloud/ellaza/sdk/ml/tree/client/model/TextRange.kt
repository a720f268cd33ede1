/*
 * Holds two integer offsets, start and endExclusive, serialized under the JSON keys start and
 * end_exclusive. Nothing here checks that start is below endExclusive or that either is
 * non-negative. Equality and hashing use both fields, and the Builder fills them by name for the
 * top-level factory function.
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlin.properties.Delegates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class TextRange(
    @SerialName("start")
    val start: Int,
    @SerialName("end_exclusive")
        val endExclusive: Int,
) {

    override fun toString(): String = buildString {
        append("TextRange(")
        append("start=$start, ")
        append("endExclusive=$endExclusive")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextRange) return false
        if (start != other.start) return false
        if (endExclusive != other.endExclusive) return false
        return true
    }

    override fun hashCode(): Int {
        // An Int hashes to its own value, so start 3 and endExclusive 7 give 31 * 3 + 7 = 100.
        var result = start.hashCode()
        result = 31 * result + endExclusive.hashCode()
        return result
    }

    public class Builder {
        public var start: Int by Delegates.notNull()

        public var endExclusive: Int by Delegates.notNull()

        internal fun build(): TextRange = TextRange(
            start = start,
            endExclusive = endExclusive
        )
    }
}
