/*
 * Holds one sentence's text together with its list of annotations as a kotlinx-serializable value,
 * under the JSON keys text and annotations. Equality and hashing both use the two fields. A
 * mutable Builder collects the fields before build creates the immutable instance.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 
 * ner annotations
 * 
 */
@Serializable
public class SentenceWithNERAnnotations(
    /* sentence */
    @SerialName("text")
    public val text: kotlin.String,
    @SerialName("annotations")
    public val annotations: kotlin.collections.List<Annotation>,
) {
    override fun toString(): String = buildString {
        append("SentenceWithNERAnnotations(")
        append("text=$text").append(", ")
        append("annotations=$annotations")
        append(")")
    }

    override fun equals(other: Any?): kotlin.Boolean {
        if (this === other) return true
        if (other !is SentenceWithNERAnnotations) return false
        if (text != other.text) return false
        if (annotations != other.annotations) return false
        return true
    }

    override fun hashCode(): kotlin.Int {
        // Combines the two hashes as 31 times the text hash plus the list hash, so instances that
        // equals treats as equal also hash the same.
        var result = text.hashCode()
        result = 31 * result + annotations.hashCode()
        return result
    }

    class Builder {
        /**
         * Both lateinit fields must be assigned before build, because reading an unset one throws.
         */
        lateinit var text: kotlin.String
        lateinit var annotations: kotlin.collections.List<Annotation>

        internal fun build(): SentenceWithNERAnnotations = SentenceWithNERAnnotations(
            text = this.text,
            annotations = this.annotations,
        )
    }
}
