// Stand-in for the agent framework's chat messages: requests (user, system, tool results) and
// responses (assistant text, tool calls) with their meta info. Written from the callers in this tree.
package ai.koog.prompt.message

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

sealed interface Message {
    val content: String

    /**
     * Requests carry no meta info here, unlike the framework, where requests also hold a
     * timestamp.
     */
    sealed interface Request : Message

    @Serializable
    sealed interface Response : Message {
        val metaInfo: ResponseMetaInfo
    }

    data class System(override val content: String) : Request

    data class User(override val content: String) : Request

    @Serializable
    data class Assistant(
        override val content: String,
        override val metaInfo: ResponseMetaInfo = ResponseMetaInfo.create(Clock.System),
    ) : Response

    /** A tool call and its result share [id]; [content] holds the arguments or the result text. */
    sealed interface Tool : Message {
        val id: String?
        val tool: String

        @Serializable
        data class Call(
            override val id: String?,
            override val tool: String,
            override val content: String,
            override val metaInfo: ResponseMetaInfo = ResponseMetaInfo.create(Clock.System),
        ) : Tool, Response

        data class Result(
            override val id: String?,
            override val tool: String,
            override val content: String,
        ) : Tool, Request
    }
}

@Serializable
data class ResponseMetaInfo(val timestamp: Instant) {
    companion object {
        fun create(clock: Clock): ResponseMetaInfo = ResponseMetaInfo(clock.now())
    }
}
