/*
 * DSL entry point that applies the block to a new builder and returns the built Range.
 */
package cloud.ellaza.sdk.ml.ner.client.model

public fun Range(
block: Range.Builder.() -> kotlin.Unit): Range = Range.Builder().apply(block).build()
