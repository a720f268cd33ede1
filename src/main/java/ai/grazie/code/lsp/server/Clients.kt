/*
 * Builds one shared Ktor HTTP client and hands it to two gateway client factories that differ only
 * in the agent name they report. Both factories also share the same auth provider, server provider
 * and optional tasks service, so any change made through the auth provider applies to both.
 */
package ai.grazie.code.lsp.server

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.model.task.SuspendableTasksService
import io.ktor.client.plugins.HttpTimeout

class Clients(
    val authInfoProvider: AuthInfoProvider,
    val grazieServerProvider: GrazieServerProvider,
    private val appVersion: String,
    private val appName: String,
    private val featuresAgentName: String,
    private val agentsAgentName: String,
    tasksService: SuspendableTasksService? = null
) {
    /**
     * Every request through either factory goes through this client, with its time limits, auth
     * invalidation on 401 and the check that throws on any status other than 200.
     */
    private val grazieKtorHTTPClientWithHeaderPlugin = GrazieKtorHTTPClient.Client.default {
        install(HttpTimeout) {
            // All three limits are 10 seconds: the whole request, establishing the connection, and
            // the idle gap between socket reads.
            requestTimeoutMillis = 10_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 10_000
        }
        install(authInfoPlugin) {
            this.authInfoProvider = this@Clients.authInfoProvider
        }
        install(responseDebugPlugin)
    }

    /**
     * Each call to get() on this object builds a new gateway client identified by
     * featuresAgentName.
     */
    val featuresClient = object : LspGrazieClientBase(
        grazieKtorHTTPClientWithHeaderPlugin,
        authInfoProvider,
        grazieServerProvider,
        tasksService
    ) {
        override val agentName: String
            get() = featuresAgentName
        override val applicationVersion: String
            get() = appVersion
        override val applicationName: String
            get() = appName
    }

    /**
     * Same as featuresClient except the agent name comes from agentsAgentName.
     */
    val agentsClient = object : LspGrazieClientBase(
        grazieKtorHTTPClientWithHeaderPlugin,
        authInfoProvider,
        grazieServerProvider,
        tasksService
    ) {
        override val agentName: String
            get() = agentsAgentName
        override val applicationVersion: String
            get() = appVersion
        override val applicationName: String
            get() = appName
    }
}
