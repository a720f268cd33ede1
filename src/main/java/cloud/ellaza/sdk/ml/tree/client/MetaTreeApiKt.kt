/*
 * Top-level factory: runs the block on a Builder for serverUrl, then builds the client.
 */
@file:JvmName("MetaTreeApiKt")

package cloud.ellaza.sdk.ml.tree.client

fun MetaTreeApi(
    serverUrl: String = "http://localhost",
    block : MetaTreeApi.Builder.() -> Unit
) : MetaTreeApi {
    return MetaTreeApi.Builder(serverUrl).apply(block).build()
}
