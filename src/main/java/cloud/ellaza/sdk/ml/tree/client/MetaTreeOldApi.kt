/*
 * Sends a TreeAPIRequest by POST to /service/v5/tree and returns the raw ktor response wrapped so
 * its body can later be read as a TreeAPIResponse. The top-level factory function creates the
 * client: it runs the caller's block on a Builder, then calls build. The Builder's engine, config
 * and credentials go to createHttpClient. A client built that way owns its HttpClient, so the
 * caller must call close when finished.
 */
package cloud.ellaza.sdk.ml.tree.client

import cloud.ellaza.sdk.http.runtime.client.auth.Authentication
import cloud.ellaza.sdk.http.runtime.client.auth.requiredAuthKey
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientBuilder
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientMarker
import cloud.ellaza.sdk.http.runtime.client.infrastructure.HttpResponse
import cloud.ellaza.sdk.http.runtime.client.infrastructure.TypedBodyProvider
import cloud.ellaza.sdk.http.runtime.client.infrastructure.buildRequestUrl
import cloud.ellaza.sdk.http.runtime.client.infrastructure.createHttpClient
import cloud.ellaza.sdk.http.runtime.client.infrastructure.prepareUrl
import cloud.ellaza.sdk.http.runtime.client.infrastructure.requestPathTemplateKey
import cloud.ellaza.sdk.http.runtime.client.infrastructure.setHeadersAndRequestBody
import cloud.ellaza.sdk.ml.tree.client.model.TreeAPIRequest
import cloud.ellaza.sdk.ml.tree.client.model.TreeAPIResponse

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo

class MetaTreeOldApi(
    private val baseUrl: String,
    private val apiPathPrefix: String,
    private val httpClient: HttpClient,
    private val managesClient: Boolean,
) : ApiClientMarker {

    class Builder(
        override val serverUrl: String,
    ) : ApiClientBuilder {
        /**
         * These stay null unless set inside the factory's block; build hands the whole builder to
         * createHttpClient.
         */
        override var httpClientEngine: HttpClientEngine? = null
        override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null
        override var credentials: Map<String, Authentication>? = null

        internal fun build() : MetaTreeOldApi {
            // prepareUrl splits serverUrl into a base URL and a path prefix; the prefix is used
            // only for the path template attribute.
            val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
            // The HttpClient is created here, so the api object owns it and close will shut it.
            return MetaTreeOldApi(
                baseUrl = baseUrl,
                apiPathPrefix = apiPathPrefix,
                httpClient = createHttpClient(this),
                managesClient = true,
            )
        }
    }

    suspend fun serviceV5Tree(treeAPIRequest: TreeAPIRequest): HttpResponse<TreeAPIResponse> {
        val localVariableBody = treeAPIRequest
        val localVariableQuery = mutableMapOf<String, List<String>>()
        val localVariableHeaders = mutableMapOf<String, String>()
        val localVariablePath = "/service/v5/tree"
        val localVariableMethod = HttpMethod.parse("POST")

        val localVariableResponse: io.ktor.client.statement.HttpResponse = httpClient.request {
            method = localVariableMethod
            url {
                // The query map is always empty, so the URL is the base URL plus the fixed path.
                buildRequestUrl(baseUrl, localVariablePath, localVariableQuery)
            }
            setHeadersAndRequestBody(localVariableMethod, localVariableHeaders, localVariableBody)
            // Records the prefixed path, so a prefix "/api" gives "/api/service/v5/tree".
            attributes.put(requestPathTemplateKey, "$apiPathPrefix/service/v5/tree")
            // Operation is secured by the AiPlatformToken scheme
            attributes.put(requiredAuthKey, listOf("AiPlatformToken"))
        }

        // typeInfo captures TreeAPIResponse here while the type is known, for TypedBodyProvider.
        return HttpResponse(
            localVariableResponse,
            TypedBodyProvider<TreeAPIResponse>(typeInfo<TreeAPIResponse>())
        )
    }

    /**
     * Builds the request with the TreeAPIRequest builder DSL and delegates to the overload above.
     */
    suspend fun serviceV5Tree(buildRequest: TreeAPIRequest.Builder.() -> Unit): HttpResponse<TreeAPIResponse> {
        return serviceV5Tree(treeAPIRequest = TreeAPIRequest(buildRequest))
    }

    /**
     * A client passed in from outside stays open, because managesClient is false in that case.
     */
    override fun close() {
        if (managesClient) {
            httpClient.close()
        }
    }
}

fun MetaTreeOldApi(
    serverUrl: String = "http://localhost",
    block: MetaTreeOldApi.Builder.() -> Unit,
): MetaTreeOldApi {
    // The block runs before build, so every setting is in place when the HttpClient is created.
    val builder = MetaTreeOldApi.Builder(serverUrl)
    builder.block()
    return builder.build()
}
