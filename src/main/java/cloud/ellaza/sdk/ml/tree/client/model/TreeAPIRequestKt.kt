/*
 * Runs the block on a new Builder, then builds the request.
 */
@file:JvmName("TreeAPIRequestKt")

package cloud.ellaza.sdk.ml.tree.client.model

public fun TreeAPIRequest(block: TreeAPIRequest.Builder.() -> Unit): TreeAPIRequest =
    TreeAPIRequest.Builder().apply(block).build()
