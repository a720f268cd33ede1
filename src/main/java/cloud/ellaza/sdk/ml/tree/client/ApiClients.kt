/*
 * Creates one HttpClient from a Builder's settings and shares it with the MetaTreeApi and
 * MetaTreeOldApi clients it exposes. prepareUrl splits the server URL into a base URL and path
 * prefix, which both clients receive. Closing this object closes that shared client for both.
 */
package cloud.ellaza.sdk.ml.tree.client

import cloud.ellaza.sdk.http.runtime.client.auth.Authentication
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientBuilder
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientMarker
import cloud.ellaza.sdk.http.runtime.client.infrastructure.createHttpClient
import cloud.ellaza.sdk.http.runtime.client.infrastructure.prepareUrl

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

/**
 * Private, so instances come only from Builder.build, which prepares the URL and client first.
 */
class ApiClients private constructor(
    baseUrl: String,
    apiPathPrefix: String,
    private val httpClient: HttpClient
) : ApiClientMarker {

    /**
     * Both clients are created on first use and share one HttpClient, which is why they pass
     * managesClient = false and leave closing it to this object.
     */
    val metaTreeClient: MetaTreeApi by lazy {
        MetaTreeApi(baseUrl = baseUrl, apiPathPrefix = apiPathPrefix, httpClient = httpClient, managesClient = false)
    }

    val metaTreeOldClient: MetaTreeOldApi by lazy {
        MetaTreeOldApi(baseUrl = baseUrl, apiPathPrefix = apiPathPrefix, httpClient = httpClient, managesClient = false)
    }

    /**
     * Closes the HttpClient even when neither lazy client was ever created.
     */
    override fun close() {
        httpClient.close()
    }

    class Builder(override val serverUrl: String) : ApiClientBuilder {
        override var credentials: Map<String, Authentication>? = null

        override var httpClientEngine: HttpClientEngine? = null

        override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null

        /**
         * Internal, so code outside this module builds instances through the ApiClients factory
         * function.
         */
        internal fun build(): ApiClients {
            val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
            return ApiClients(baseUrl, apiPathPrefix, createHttpClient(this))
        }
    }
}
