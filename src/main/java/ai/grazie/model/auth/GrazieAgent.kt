package ai.grazie.model.auth

import kotlinx.serialization.Serializable

/** Names the application making requests; sent with every request. */
@Serializable
data class GrazieAgent(val name: String, val version: String)

/** How the token of [AuthData] was issued. */
enum class AuthType { User }

/** The credentials a request carries: the token and the agent making it. */
data class AuthData(val token: String, val grazieAgent: GrazieAgent? = null)
