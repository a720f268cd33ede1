/*
 * DSL entry point that runs the block on a fresh builder, then returns the built request.
 */
package cloud.ellaza.sdk.ml.ner.client.model

public fun NERAPIRequest(
    block: NERAPIRequest.Builder.() -> kotlin.Unit,
): NERAPIRequest = NERAPIRequest.Builder().apply(block).build()
