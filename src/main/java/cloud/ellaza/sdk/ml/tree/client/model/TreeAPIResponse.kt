/*
 * Holds a serializable response: a required list of tree strings and an optional map from names to
 * lists of doubles. Equality and hashing compare both fields by value, and the same-named factory
 * function fills a Builder in a lambda before constructing it.
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TreeAPIResponse(
    @SerialName("trees")
    val trees: List<String>,
    @SerialName("confidence_metrics")
    val confidenceMetrics: Map<String, List<Double>>? = null,
) {
    override fun toString() = buildString {
        append("TreeAPIResponse(")
        append("trees=$trees, ")
        append("confidenceMetrics=$confidenceMetrics")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TreeAPIResponse) return false
        if (trees != other.trees) return false
        if (confidenceMetrics != other.confidenceMetrics) return false
        return true
    }

    override fun hashCode(): Int {
        var result = trees.hashCode()
        result = 31 * result + (confidenceMetrics?.hashCode() ?: 0)
        return result
    }

    class Builder {
        lateinit var trees: List<String>
        var confidenceMetrics: Map<String, List<Double>>? = null
        /**
         * Throws if the block never assigned trees.
         */
        internal fun build() = TreeAPIResponse(trees, confidenceMetrics)
    }
}

fun TreeAPIResponse(block: TreeAPIResponse.Builder.() -> Unit): TreeAPIResponse = TreeAPIResponse.Builder().apply(block).build()
