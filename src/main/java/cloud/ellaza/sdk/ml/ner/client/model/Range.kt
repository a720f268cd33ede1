/*
 * Serializable pair of integer offsets written under the JSON keys start and endExclusive, plus a
 * builder that needs both fields set.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Range(
    @SerialName("start")
    val start: Int,
    @SerialName("endExclusive")
    val endExclusive: Int,
) {
    class Builder {
        /**
         * notNull delegates throw IllegalStateException when read unset, so build fails unless
         * start and endExclusive are both assigned.
         */
        var start: Int by kotlin.properties.Delegates.notNull<Int>()
        var endExclusive: Int by kotlin.properties.Delegates.notNull<Int>()

        internal fun build(): Range = Range(
            start = start,
            endExclusive = endExclusive,
        )
    }
}
