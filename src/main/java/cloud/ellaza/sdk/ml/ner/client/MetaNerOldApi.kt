package cloud.ellaza.sdk.ml.ner.client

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
import cloud.ellaza.sdk.ml.ner.client.model.NERAPIRequest
import cloud.ellaza.sdk.ml.ner.client.model.SentenceWithNERAnnotations

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfo

/**
 * Client for the old NER API.
 */
public class MetaNerOldApi internal constructor(
    baseUrl: String,
    apiPathPrefix: String,
    httpClient: HttpClient,
    managesClient: Boolean,
) : ApiClientMarker {
    private val baseUrl: String
    private val apiPathPrefix: String
    private val httpClient: HttpClient

    /**
     * true - this api instance owns httpClient and closes it in [close]
     */
    private val managesClient: Boolean

    init {
        this.baseUrl = baseUrl
        this.apiPathPrefix = apiPathPrefix
        this.httpClient = httpClient
        this.managesClient = managesClient
    }

    /**
     * Sends the request to POST /service/v5/annotate.
     *
     * @param neRAPIRequest the request body
     * @return [HttpResponse] containing the annotated sentences
     */
    public suspend fun serviceV5Annotate(neRAPIRequest: NERAPIRequest): HttpResponse<List<SentenceWithNERAnnotations>> {
        val localVariableBody = neRAPIRequest
        val localVariableQuery: MutableMap<String, Any> = mutableMapOf<String, Any>()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
        val localVariablePath = "/service/v5/annotate"
        val localVariableMethod = HttpMethod.parse("POST")

        val response = httpClient.request {
            method = localVariableMethod
            // The query map stays empty because this endpoint takes only a body.
            url { buildRequestUrl(baseUrl, localVariablePath, localVariableQuery) }
            setHeadersAndRequestBody(localVariableMethod, localVariableHeaders, localVariableBody)
            // The template uses apiPathPrefix while the request URL uses baseUrl, so the attribute
            // keeps the full server path even when baseUrl omits it.
            attributes.put(requestPathTemplateKey, apiPathPrefix + "/service/v5/annotate")
            // Marks the call as needing the AiPlatformToken credential; the name must match a key
            // in the builder's credentials map.
            attributes.put(requiredAuthKey, listOf("AiPlatformToken"))
        }

        // Typed as a list of annotated sentences; the body is decoded only when read through the
        // returned response.
        return HttpResponse(response, TypedBodyProvider(typeInfo<List<SentenceWithNERAnnotations>>()))
    }

    /**
     * Builds the request with [buildRequest] and sends it to POST /service/v5/annotate.
     */
    public suspend fun serviceV5Annotate(buildRequest: NERAPIRequest.Builder.() -> Unit): HttpResponse<List<SentenceWithNERAnnotations>> {
        // Builds the body first, so a builder block that throws fails before any request is sent.
        return serviceV5Annotate(NERAPIRequest(buildRequest))
    }

    /**
     * Closes the underlying http client if it is managed by it
     */
    override fun close() {
        // A client passed in from outside is left open, since its owner may still use it.
        if (managesClient) {
            httpClient.close()
        }
    }

    /**
     * The builder class for create a new API client with custom engine and configuration
     * @property credentials the explicit credentials schema map
     * @property httpClientEngine the underlying [HttpClientEngine] to use
     * @property httpClientConfig the custom configuration block for the [HttpClientConfig]
     * @property serverUrl the server url where the API requests are sent
     */
    public class Builder(override val serverUrl: String) : ApiClientBuilder {
        /**
         * When null, createHttpClient decides the credentials; it is read only once in build.
         */
        public override var credentials: Map<String, Authentication>? = null
        public override var httpClientEngine: HttpClientEngine? = null
        public override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null

        internal fun build(): MetaNerOldApi {
            // prepareUrl splits serverUrl into the host part used for requests and the path prefix
            // recorded in the template.
            val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
            val httpClient = createHttpClient(this)
            // The client was created here, so this instance owns it and closes it in close.
            return MetaNerOldApi(baseUrl, apiPathPrefix, httpClient, managesClient = true)
        }
    }
}
