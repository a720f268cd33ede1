/*
 * Creates a client by running the block on a builder, then building it.
 */
@file:JvmName("MetaNerOldApiKt")

package cloud.ellaza.sdk.ml.ner.client

/**
 * Omitting serverUrl sends requests to localhost.
 */
public fun MetaNerOldApi(
    serverUrl: String = "http://localhost",
    block: MetaNerOldApi.Builder.() -> Unit,
): MetaNerOldApi = MetaNerOldApi.Builder(serverUrl).apply(block).build()
