/*
 * Runs the block on a fresh Builder, then builds the response from it.
 */
package cloud.ellaza.sdk.ml.tree.client.model

public fun ParsedTreeAPIResponse(block: ParsedTreeAPIResponse.Builder.() -> Unit): ParsedTreeAPIResponse =
    ParsedTreeAPIResponse.Builder().apply(block).build()
