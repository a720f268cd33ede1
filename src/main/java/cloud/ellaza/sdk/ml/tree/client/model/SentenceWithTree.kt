/*
 * Holds one sentence's text, its tree as a list of Node values and its confidence metrics, read
 * from and written to JSON under the keys text, tree and confidence_metrics. Two instances are
 * equal only when all three fields are equal. The Builder lets callers set the fields by name
 * before the top-level factory function calls build.
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class SentenceWithTree(
    @SerialName("text")
    val text: String,
    @SerialName("tree")
    val tree: List<Node>,
    @SerialName("confidence_metrics")
        val confidenceMetrics: ConfidenceMetrics,
) {

    override fun toString(): String = buildString {
        append("SentenceWithTree(")
        append("text=$text, ")
        append("tree=$tree, ")
        append("confidenceMetrics=$confidenceMetrics")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SentenceWithTree) return false
        if (text != other.text) return false
        if (tree != other.tree) return false
        if (confidenceMetrics != other.confidenceMetrics) return false
        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + tree.hashCode()
        result = 31 * result + confidenceMetrics.hashCode()
        return result
    }

    public class Builder {
        /**
         * Each lateinit field must be set before build runs, since reading an unset one throws
         * UninitializedPropertyAccessException.
         */
        public lateinit var text: String

        public lateinit var tree: List<Node>

        public lateinit var confidenceMetrics: ConfidenceMetrics

        internal fun build(): SentenceWithTree = SentenceWithTree(
            text = text,
            tree = tree,
            confidenceMetrics = confidenceMetrics
        )
    }
}
