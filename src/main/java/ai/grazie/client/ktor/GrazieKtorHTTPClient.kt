package ai.grazie.client.ktor

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO

/** The Ktor HTTP client that gateway requests go through, with the plugins it was built with. */
class GrazieKtorHTTPClient(val client: HttpClient) {
    object Client {
        /** A CIO client; [configure] installs plugins (timeouts, auth, response checks) on it. */
        fun default(configure: HttpClientConfig<*>.() -> Unit = {}): GrazieKtorHTTPClient =
            GrazieKtorHTTPClient(HttpClient(CIO) {
                // Off, so error statuses arrive as responses and the client's own check raises
                // GatewayHTTPException; configure runs after this and may change it.
                expectSuccess = false
                configure()
            })
    }
}
