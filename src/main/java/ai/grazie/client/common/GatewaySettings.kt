package ai.grazie.client.common

/**
 * Where the gateway is and the token to use, read from the system property or else the
 * environment variable: `grazie.gateway.url` / GRAZIE_GATEWAY_URL and `grazie.gateway.token` /
 * GRAZIE_GATEWAY_TOKEN. Unset values are null.
 */
object GatewaySettings {
    /**
     * The property wins over the variable, so a blank property still hides a set variable and
     * yields null.
     */
    private fun setting(property: String, env: String): String? =
        (System.getProperty(property) ?: System.getenv(env))?.takeIf { it.isNotBlank() }

    /**
     * These are getters, so each read sees the current property and environment.
     */
    val url: String? get() = setting("grazie.gateway.url", "GRAZIE_GATEWAY_URL")
    val token: String? get() = setting("grazie.gateway.token", "GRAZIE_GATEWAY_TOKEN")
}
