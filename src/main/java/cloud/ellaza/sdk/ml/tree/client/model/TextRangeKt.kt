/*
 * Builds a TextRange by applying a block to a fresh Builder.
 */
@file:JvmName("TextRangeKt")

package cloud.ellaza.sdk.ml.tree.client.model

public fun TextRange(block: TextRange.Builder.() -> Unit): TextRange =
    TextRange.Builder().apply(block).build()
