/*
 * Creates API gateway clients on demand from whatever auth info the provider holds at the moment.
 * Subclasses supply only the agent name, application name and version, which are combined into the
 * agent identity sent with requests.
 */
package ai.grazie.code.lsp.server

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.task.SuspendableTasksService

abstract class LspGrazieClientBase(
    private val grazieKtorHTTPClientWithHeaderPlugin: GrazieKtorHTTPClient,
    private val authInfoProvider: AuthInfoProvider,
    private val grazieServerProvider: GrazieServerProvider,
    private val tasksService: SuspendableTasksService? = null
) {
    abstract val agentName: String
    abstract val applicationVersion: String
    abstract val applicationName: String

    /**
     * Returns null when there is no auth info or it has no authData. Otherwise it builds a new
     * client on each call, reading serverUrl and auth at that time. For example, agentName
     * "features", applicationName "ide" and version "1.2" give GrazieAgent("features:ide", "1.2").
     */
    fun get(): SuspendableAPIGatewayClient? =
        authInfoProvider.authInfo?.run {
            authData?.let { authData ->
                SuspendableAPIGatewayClient(
                    grazieServerProvider.serverUrl,
                    SuspendableHTTPClient.WithV5(
                        grazieKtorHTTPClientWithHeaderPlugin,
                        authData.copy(
                            grazieAgent = GrazieAgent("$agentName:$applicationName", applicationVersion)
                        )
                    ),
                    authType,
                    tasksService = tasksService
                )
            }
        }
}
