package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient

/** Answer of a streaming request: the id that keys its chunks and a later cancel. */
data class BaseStreamingResponse(val id: String)

/** One chunk of a stream; the last one has [isFinal] set. */
data class MessageChunkParams(val id: String, val chunk: String, val isFinal: Boolean)

/** One state of a running agent, streamed on `chat/messageChunk`. */
data class AgentStateUpdateParams(val id: String, val update: AgentStateUpdate, val isFinal: Boolean)

/** A `$/progress` notification whose token names the custom method that [value] belongs to. */
class WorkDoneProgressNotification(method: String, value: Any) : ProgressParams(Either.forLeft(method), Either.forRight(value))

/** The client proxy that lsp4j builds is also an [Endpoint], which sends methods outside LanguageClient. */
fun sendMessageChunk(client: LanguageClient, method: String, params: MessageChunkParams) {
    (client as Endpoint).notify(method, params)
}

/**
 * Same cast as [sendMessageChunk]: a client that is not an [Endpoint] makes it throw a
 * ClassCastException.
 */
fun sendAgentStateUpdate(client: LanguageClient, method: String, params: AgentStateUpdateParams) {
    (client as Endpoint).notify(method, params)
}
