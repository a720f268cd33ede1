/*
 * Wraps the POST endpoints /api/tree and /api/tree/v2 as suspend calls over a Ktor HttpClient.
 * Each call takes a TreeAPIRequest, either given directly or made from a builder lambda, and sets
 * the method, the URL from baseUrl, and the headers and body. It also attaches two request
 * attributes: the path template prefixed with apiPathPrefix, and the required auth names. The
 * response is returned paired with a TypedBodyProvider for the expected body type. Builder creates
 * a client that the instance owns, and close releases it.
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
import cloud.ellaza.sdk.ml.tree.client.model.ParsedTreeAPIResponse
import cloud.ellaza.sdk.ml.tree.client.model.TreeAPIRequest
import cloud.ellaza.sdk.ml.tree.client.model.TreeAPIResponse
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo

/**
 * Holds the pieces prepareUrl splits from a server URL, plus the client; managesClient decides
 * whether close releases httpClient.
 */
class MetaTreeApi(
    private val baseUrl: String,
    private val apiPathPrefix: String,
    private val httpClient: HttpClient,
    private val managesClient: Boolean,
) : ApiClientMarker
{
    /**
     * Sends the request to POST /api/tree.
     * @return the response, with a body typed as [TreeAPIResponse]
     */
    open suspend fun tree(treeAPIRequest: TreeAPIRequest): HttpResponse<TreeAPIResponse>
    {
        val localVariableBody = treeAPIRequest
        // The query and header maps stay empty, so these endpoints send no query parameters or
        // extra headers, only the request body.
        val localVariableQuery = mutableMapOf<String, Any>()
        val localVariableHeaders = mutableMapOf<String, Any>()
        val localVariablePath = "/api/tree"
        // Parsing "POST" yields the standard Post method, which is also passed in when the headers
        // and body are set.
        val localVariableMethod = HttpMethod.parse("POST")

        val localVariableAuthNames = listOf("JcpBearerJwt")

        val response = httpClient.request {
            method = localVariableMethod
            url { buildRequestUrl(baseUrl, localVariablePath, localVariableQuery) }
            setHeadersAndRequestBody(localVariableMethod, localVariableHeaders, localVariableBody)
            // The attribute stores the prefixed template, for example prefix "/ml" gives
            // "/ml/api/tree", while the URL above joins baseUrl with the bare path.
            attributes.put(requestPathTemplateKey, apiPathPrefix + "/api/tree")
            attributes.put(requiredAuthKey, localVariableAuthNames)
        }

        // Pairs the raw response with the type info for TreeAPIResponse so the body can be read as
        // that type.
        return HttpResponse(response, TypedBodyProvider(typeInfo<TreeAPIResponse>()))
    }
    /**
     * Sends the request to POST /api/tree.
     * @param buildRequest DSL for build TreeAPIRequest
     * @return the response, with a body typed as [TreeAPIResponse]
     */
    open suspend fun tree(buildRequest: ((TreeAPIRequest.Builder) -> Unit)): HttpResponse<TreeAPIResponse> =
            tree(TreeAPIRequest(buildRequest))

    /**
     * Sends the request to POST /api/tree/v2.
     * @return the response, with a body typed as [ParsedTreeAPIResponse]
     */
    open suspend fun treeV2(treeAPIRequest: TreeAPIRequest): HttpResponse<ParsedTreeAPIResponse>
    {
        val localVariableBody = treeAPIRequest
        val localVariableQuery = mutableMapOf<String, Any>()
        val localVariableHeaders = mutableMapOf<String, Any>()
        val localVariablePath = "/api/tree/v2"
        val localVariableMethod = HttpMethod.parse("POST")

        val localVariableAuthNames = listOf("JcpBearerJwt")

        val response = httpClient.request {
            method = localVariableMethod
            url { buildRequestUrl(baseUrl, localVariablePath, localVariableQuery) }
            setHeadersAndRequestBody(localVariableMethod, localVariableHeaders, localVariableBody)
            attributes.put(requestPathTemplateKey, apiPathPrefix + "/api/tree/v2")
            attributes.put(requiredAuthKey, localVariableAuthNames)
        }

        // Only the result type differs from tree: here the body is typed as ParsedTreeAPIResponse.
        return HttpResponse(response, TypedBodyProvider(typeInfo<ParsedTreeAPIResponse>()))
    }
    /**
     * Sends the request to POST /api/tree/v2.
     * @param buildRequest DSL for build TreeAPIRequest
     * @return the response, with a body typed as [ParsedTreeAPIResponse]
     */
    open suspend fun treeV2(buildRequest: ((TreeAPIRequest.Builder) -> Unit)): HttpResponse<ParsedTreeAPIResponse> =
            treeV2(TreeAPIRequest(buildRequest))

    // Closes httpClient only when this instance owns it; a client passed in with managesClient set
    // to false stays open for its owner.
    override fun close() {
        if (managesClient) {
            httpClient.close()
        }
    }

    class Builder(
        override val serverUrl: String,
    ) : ApiClientBuilder
    {
        // All three stay null unless set in the builder block; createHttpClient receives the whole
        // builder.
        override var credentials: Map<String, Authentication>? = null
        override var httpClientEngine: HttpClientEngine? = null
        override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null

        internal fun build() : MetaTreeApi {
            val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
            val httpClient = createHttpClient(this)
            // Passes true because the client was created here, so close will release it.
            return MetaTreeApi(baseUrl, apiPathPrefix, httpClient, true)
        }
    }
}
