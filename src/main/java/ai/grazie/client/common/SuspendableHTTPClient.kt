/*
 * Performs authenticated gateway requests through a Ktor client. A GET returns the whole body as
 * text, and a streaming POST yields the response line by line as it arrives. Both add the same
 * headers and check the status before reading the body, turning any non-success status into
 * GatewayHTTPException.
 */
package ai.grazie.client.common

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.AuthData
import ai.grazie.utils.json.JSON
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A failed gateway request: the status code and the gateway's message. */
open class GatewayHTTPException(val status: Int, message: String) : Exception("Gateway answered $status: $message")

/**
 * HTTP access to the gateway: every request carries the token and agent of its auth data; a
 * streamed answer arrives as one JSON document per line.
 */
sealed class SuspendableHTTPClient {
    abstract suspend fun get(url: String): String
    abstract fun streamLines(url: String, body: String): Flow<String>

    class WithV5(private val http: GrazieKtorHTTPClient, val authData: AuthData) : SuspendableHTTPClient() {
        // The Grazie-Agent header is added only when the auth data has an agent, serialized as
        // JSON.
        private fun io.ktor.client.request.HttpRequestBuilder.auth() {
            header(HttpHeaders.Authorization, "Bearer ${authData.token}")
            authData.grazieAgent?.let { header("Grazie-Agent", JSON.string(it)) }
        }

        override suspend fun get(url: String): String {
            val response = http.client.get(url) { auth() }
            // Checked here because the client from GrazieKtorHTTPClient.Client.default has
            // expectSuccess off and does not throw on an error status itself.
            check(response)
            return response.bodyAsText()
        }

        // Cold flow: the request is sent each time the flow is collected, and execute keeps the
        // response open while lines are read.
        override fun streamLines(url: String, body: String): Flow<String> = flow {
            http.client.preparePost(url) {
                auth()
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute { response ->
                check(response)
                val channel = response.bodyAsChannel()
                while (true) {
                    // Stops when readUTF8Line returns null at the end of the body; blank lines are
                    // skipped, so "a\n\nb" emits "a" then "b".
                    val line = channel.readUTF8Line() ?: break
                    if (line.isNotBlank()) emit(line)
                }
            }
        }

        private suspend fun check(response: HttpResponse) {
            // A 500 answer with body "down" throws with message "Gateway answered 500: down".
            if (!response.status.isSuccess()) throw GatewayHTTPException(response.status.value, response.bodyAsText())
        }
    }
}
