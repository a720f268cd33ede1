/*
 * Builds the NER API clients on top of one HttpClient that they all share. The top-level
 * ApiClients function runs the caller's block on a Builder, and build then splits the server URL
 * into a base URL and a path prefix. Each API property is created lazily on first access and gets
 * the shared client with managesClient set to false. So closing a single API never releases the
 * client; only ApiClients.close does.
 */
package cloud.ellaza.sdk.ml.ner.client

import cloud.ellaza.sdk.http.runtime.client.auth.Authentication
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientBuilder
import cloud.ellaza.sdk.http.runtime.client.infrastructure.ApiClientMarker
import cloud.ellaza.sdk.http.runtime.client.infrastructure.createHttpClient
import cloud.ellaza.sdk.http.runtime.client.infrastructure.prepareUrl

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine

public class ApiClients private constructor(
  baseUrl: String,
  apiPathPrefix: String,
  private val httpClient: HttpClient,
) : ApiClientMarker {

  /**
   * Lazily created, so it exists only once first used; managesClient false makes its own close a
   * no-op.
   */
  public val metaNerClient: MetaNerApi by lazy {
    MetaNerApi(
      baseUrl = baseUrl,
      apiPathPrefix = apiPathPrefix,
      httpClient = httpClient,
      managesClient = false,
    )
  }

  public val metaNerOldClient: MetaNerOldApi by lazy {
    MetaNerOldApi(
      baseUrl = baseUrl,
      apiPathPrefix = apiPathPrefix,
      httpClient = httpClient,
      managesClient = false,
    )
  }

  /**
   * The only place the shared client is released, since MetaNerApi.close skips it here; call it
   * once all APIs are done.
   */
  public fun close() {
    httpClient.close()
  }

  public class Builder(
    override val serverUrl: String
  ) : ApiClientBuilder {

    override var credentials: Map<String, Authentication>? = null

    override var httpClientEngine: HttpClientEngine? = null

    override var httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null

    internal fun build(): ApiClients {
      val (baseUrl, apiPathPrefix) = prepareUrl(serverUrl)
      return ApiClients(
        baseUrl = baseUrl,
        apiPathPrefix = apiPathPrefix,
        httpClient = createHttpClient(builder = this),
      )
    }
  }
}

/**
 * The block runs before build, so the credentials, engine and config it sets are what
 * createHttpClient receives.
 */
public fun ApiClients(
  serverUrl: String = "http://localhost",
  block: ApiClients.Builder.() -> Unit,
) = ApiClients.Builder(serverUrl).apply(block).build()
