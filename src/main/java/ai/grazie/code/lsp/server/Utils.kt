/*
 * Defines two Ktor client plugins used by the shared HTTP client. One logs each response's status
 * and trace id and throws AiBackendHTTPException for non-200 responses. The other invalidates the
 * auth provider on 401.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.AiBackendHTTPException
import ai.grazie.code.lsp.server.server.EnvironmentAuthInfoProvider
import ai.grazie.utils.mpp.LoggerFactory
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpStatusCode

private val lspLogger = LoggerFactory.create("ai.grazie.code.lsp.server")

internal val responseDebugPlugin = createClientPlugin("ResponseDebugPlugin") {
    onResponse { response ->
        val traceId = response.headers["grazie-trace-id"]
        val status = response.status

        lspLogger.info { "status = ${status.value} (${status.description})" }
        lspLogger.info { "traceId = $traceId" }

        // Only exactly 200 passes, so other success codes such as 204 also throw.
        if (status != HttpStatusCode.OK)
            throw AiBackendHTTPException(status.value, traceId)
    }
}

/**
 * The default config uses EnvironmentAuthInfoProvider unless the install block replaces it.
 */
internal val authInfoPlugin = createClientPlugin("AuthInfoPlugin", { AuthInfoPluginConfig(EnvironmentAuthInfoProvider) }) {
    val authInfoProvider = pluginConfig.authInfoProvider

    onResponse { response ->
        if (response.status == HttpStatusCode.Unauthorized)
            authInfoProvider.invalidate()
    }
}
