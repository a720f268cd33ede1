package ai.grazie.code.lsp.server.server

import ai.grazie.client.common.GatewaySettings
import ai.grazie.model.auth.AuthData
import ai.grazie.model.auth.AuthType
import java.util.concurrent.CopyOnWriteArrayList

/** The credentials gateway requests are made with; no [authData] means not signed in. */
data class AuthInfo(val authData: AuthData?, val authType: AuthType = AuthType.User)

/** Listeners run whenever the provided value changes, so services rebuild their clients. */
open class ChangeNotifier {
    /**
     * Copy-on-write, so a listener may subscribe during a notification; that notification iterates
     * over the list as it was when it started.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun subscribe(listener: () -> Unit) {
        listeners += listener
    }

    /**
     * Listeners run on the caller's thread in subscription order; one that throws stops the rest.
     */
    protected fun notifyChanged() = listeners.forEach { it() }
}

interface AuthInfoProvider {
    val authInfo: AuthInfo?

    /** Drops the current credentials (the gateway refused them); the next read builds them anew. */
    fun invalidate()

    fun subscribe(listener: () -> Unit)
}

interface GrazieServerProvider {
    val serverUrl: String

    fun subscribe(listener: () -> Unit)
}

/**
 * The token from the system property `grazie.gateway.token` or the environment variable
 * GRAZIE_GATEWAY_TOKEN; without one, nothing is authorized.
 */
object EnvironmentAuthInfoProvider : ChangeNotifier(), AuthInfoProvider {
    override val authInfo: AuthInfo?
        get() = GatewaySettings.token?.let { AuthInfo(AuthData(it)) }

    /**
     * Nothing is cached here, because authInfo reads the token on each access, so invalidating
     * only tells subscribers to rebuild.
     */
    override fun invalidate() {
        notifyChanged()
    }
}

/**
 * The gateway address from the system property `grazie.gateway.url` or the environment variable
 * GRAZIE_GATEWAY_URL, by default the stand-in gateway on this machine at its default port.
 */
object StagingGrazieServerProvider : ChangeNotifier(), GrazieServerProvider {
    const val DEFAULT_URL = "http://localhost:8700"

    /**
     * Read through GatewaySettings on every access; nothing is stored in this object.
     */
    override val serverUrl: String
        get() = GatewaySettings.url ?: DEFAULT_URL
}
