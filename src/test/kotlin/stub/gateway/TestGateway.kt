package stub.gateway

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.AuthData
import ai.grazie.model.auth.AuthType

/** One stand-in gateway on a free localhost port, shared by the tests. */
object TestGateway {
    const val TOKEN = "test-token"
    /**
     * The gateway starts once, on the first read of url. Port 0 lets it bind a free port, and the
     * hook stops it when the JVM exits.
     */
    val url: String by lazy {
        val gateway = StandInGateway(0, TOKEN)
        val port = gateway.start()
        Runtime.getRuntime().addShutdownHook(Thread { gateway.stop() })
        "http://localhost:$port"
    }

    /**
     * Each call builds a new client. A token other than TOKEN makes the gateway answer 401.
     */
    fun client(token: String = TOKEN) = SuspendableAPIGatewayClient(
        url,
        SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient.Client.default(), AuthData(token)),
        AuthType.User,
    )
}
