/*
 * Builder-style factory that runs the block on a fresh Builder, then builds the instance.
 */
package cloud.ellaza.sdk.ml.ner.client.model

public fun SentenceWithNERAnnotations(block: SentenceWithNERAnnotations.Builder.() -> Unit): SentenceWithNERAnnotations {
    return SentenceWithNERAnnotations.Builder().apply(block).build()
}
