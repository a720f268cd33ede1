/*
 * Offers a DSL entry point: configure a Builder, then build ApiClients.
 */
@file:JvmName("ApiClientsKt")

package cloud.ellaza.sdk.ml.tree.client

fun ApiClients(serverUrl: String = "http://localhost", block: ApiClients.Builder.() -> Unit) = ApiClients.Builder(serverUrl).apply(block).build()
