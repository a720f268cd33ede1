/*
 * Builds a SentenceWithTree by running a block on a fresh Builder.
 */
@file:JvmName("SentenceWithTreeKt")

package cloud.ellaza.sdk.ml.tree.client.model

public fun SentenceWithTree(block: SentenceWithTree.Builder.() -> Unit): SentenceWithTree =
    SentenceWithTree.Builder().apply(block).build()
