/*
 * Calls the NER annotate endpoint with a POST carrying the request body, returning a response
 * typed as a list of annotated sentences. A standalone instance comes from the top-level
 * MetaNerApi function, which creates its own HttpClient and sets managesClient so close releases
 * it. An instance built by ApiClients shares that client instead, so its close does nothing. Each
 * request also stores the prefixed path template and the required auth scheme name as request
 * attributes.
 */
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

public class MetaNerApi(
  private val baseUrl: String,
  private val apiPathPrefix: String,
  private val httpClient: HttpClient,
  private val managesClient: Boolean,
) : ApiClientMarker {
  /**
   * Annotate entities in the given text.
   *
   * @param neRAPIRequest the request to send
   * @return HttpResponse<List<SentenceWithNERAnnotations>>
   */
  public suspend fun annotate(neRAPIRequest: NERAPIRequest): HttpResponse<List<SentenceWithNERAnnotations>> {
    val localVariableBody = neRAPIRequest
    val localVariableQuery: MutableMap<String, Any?> = mutableMapOf()
    val localVariableHeaders: MutableMap<String, Any?> = mutableMapOf()
    // Relative to baseUrl; apiPathPrefix is not added to the real URL here, only to the template
    // attribute below.
    val localVariablePath = "/api/annotate"
    val localVariableMethod = HttpMethod.parse("POST")

    val response = httpClient.request {
      method = localVariableMethod
      url { buildRequestUrl(baseUrl, localVariablePath, localVariableQuery) }
      setHeadersAndRequestBody(localVariableMethod, localVariableHeaders, localVariableBody)
      // Joins apiPathPrefix and the path, e.g. prefix "/v1" gives "/v1/api/annotate", while the
      // actual URL comes from baseUrl.
      attributes.put(requestPathTemplateKey, apiPathPrefix + "/api/annotate")
      // Lists the auth scheme names this endpoint requires, stored under requiredAuthKey on the
      // request.
      attributes.put(requiredAuthKey, listOf("JcpBearerJwt"))
    }

    // Wraps the raw response with the list's type info rather than decoding the body here.
    return HttpResponse(response, TypedBodyProvider(typeInfo<List<SentenceWithNERAnnotations>>()))
  }

  /**
   * Annotate entities in the given text.
   *
   * @param [buildRequest] A trailing lambda used to construct the corresponding request data class. See [NERAPIRequest] for details.
   * @return HttpResponse<List<SentenceWithNERAnnotations>>
   */
  public suspend fun annotate(buildRequest: NERAPIRequest.Builder.() -> Unit): HttpResponse<List<SentenceWithNERAnnotations>> = annotate(NERAPIRequest(buildRequest))

  /**
   * Closes only a client this instance created; a client shared from ApiClients stays open.
   */
  public fun close() {
    if (managesClient) {
      httpClient.close()
    }
  }

  public class Builder(
    override val serverUrl: String
  ) : ApiClientBuilder {

    override var credentials: Map<String, Authentication>? = null

    override var httpClientEngine: HttpClientEngine? = null

    override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null

    /**
     * managesClient is true because this instance owns the client created here and must release it
     * on close.
     */
    internal fun build(): MetaNerApi {
      val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
      return MetaNerApi(
        baseUrl = baseUrl,
        apiPathPrefix = apiPathPrefix,
        httpClient = createHttpClient(builder = this),
        managesClient = true,
      )
    }
  }
}

public fun MetaNerApi(
  serverUrl: String = "http://localhost",
  block: MetaNerApi.Builder.() -> Unit,
) = MetaNerApi.Builder(serverUrl).apply(block).build()
