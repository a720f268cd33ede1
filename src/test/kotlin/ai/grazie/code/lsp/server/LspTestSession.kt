package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.serialization.configure
import ai.grazie.code.lsp.server.server.AuthInfo
import ai.grazie.code.lsp.server.server.AuthInfoProvider
import ai.grazie.code.lsp.server.server.ChangeNotifier
import ai.grazie.code.lsp.server.server.GrazieServerProvider
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.model.auth.AuthData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import stub.gateway.TestGateway
import java.util.concurrent.CompletableFuture

/**
 * The server's own requests as a client sends them; the answers are read as plain JSON (a client
 * knows a method's answer type only from such a declaration).
 */
interface ServerRequests : org.eclipse.lsp4j.services.LanguageServer {
    @JsonRequest("models/chat") fun models(): CompletableFuture<JsonElement>
    @JsonRequest("cancel") fun cancel(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/setSystemPrompt") fun setSystemPrompt(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/getHistory") fun getHistory(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/rename") fun rename(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/duplicate") fun duplicate(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/delete") fun delete(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/getAllIdsAndNames") fun idsAndNames(): CompletableFuture<JsonElement>
    @JsonRequest("chat/setOption") fun setOption(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/modes") fun modes(): CompletableFuture<JsonElement>
    @JsonRequest("chat/all") fun all(): CompletableFuture<JsonElement>
    @JsonRequest("textDocument/inlineCompletion") fun inlineCompletion(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("textDocument/isAtCompletablePosition") fun isAtCompletablePosition(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("chat/sendMessage") fun sendMessage(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("code/rewrite") fun rewrite(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("code/explain") fun explain(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("code/document") fun document(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("code/generate") fun generate(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("code/convertSnippet") fun convertSnippet(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("vcs/generateCommitMessage") fun commitMessage(params: Any): CompletableFuture<JsonElement>
    @JsonRequest("data/explainDataframe") fun explainDataframe(params: Any): CompletableFuture<JsonElement>
}

/** A client that records what the server tells it. */
class RecordingClient : LanguageClient {
    val messages = CopyOnWriteArrayList<String>()

    /** The chunks of chat, code, vcs and data streams as they arrive. */
    val chatChunks = java.util.concurrent.LinkedBlockingQueue<JsonObject>()
    val featureChunks = java.util.concurrent.LinkedBlockingQueue<Pair<String, JsonObject>>()

    @JsonNotification("chat/messageChunk")
    fun chatChunk(params: JsonObject) {
        chatChunks += params
    }

    @JsonNotification("code/messageChunk")
    fun codeChunk(params: JsonObject) { featureChunks += "code" to params }

    @JsonNotification("vcs/messageChunk")
    fun vcsChunk(params: JsonObject) { featureChunks += "vcs" to params }

    @JsonNotification("data/messageChunk")
    fun dataChunk(params: JsonObject) { featureChunks += "data" to params }

    /** The text of the stream [id] on the [kind] method, once its final chunk came. */
    fun streamText(kind: String, id: String): String {
        val text = StringBuilder()
        while (true) {
            val (method, chunk) = featureChunks.poll(20, java.util.concurrent.TimeUnit.SECONDS)!!
            if (method != kind || chunk["id"].asString != id) continue
            text.append(chunk["chunk"].asString)
            if (chunk["isFinal"].asBoolean) return text.toString()
        }
    }

    /** The diffs the server sent at the end of agent runs; each is accepted. */
    val diffs = java.util.concurrent.LinkedBlockingQueue<JsonObject>()

    @JsonRequest("client/sendDiff")
    fun sendDiff(params: JsonObject): CompletableFuture<JsonObject> {
        diffs += params
        return CompletableFuture.completedFuture(JsonObject().apply { addProperty("success", true) })
    }

    /** The titles the server gave chats, as `chat/changeTitleNotification` brought them. */
    val titles = java.util.concurrent.LinkedBlockingQueue<JsonObject>()

    @JsonNotification("chat/changeTitleNotification")
    fun changeTitle(params: JsonObject) { titles += params }

    /** The `client/` requests of LLM functions, method and params; each answer is built from its params. */
    val clientCalls = java.util.concurrent.LinkedBlockingQueue<Pair<String, JsonObject>>()

    @JsonRequest("client/getCurrentCode")
    fun getCurrentCode(params: JsonObject): CompletableFuture<JsonObject> {
        clientCalls += "getCurrentCode" to params
        return CompletableFuture.completedFuture(JsonObject().apply { addProperty("content", "// current code of ${params["uuid"].asString}") })
    }

    /** The client finds no object: the server searches its opened documents. It fails on a name it can't look up. */
    @JsonRequest("client/getObject")
    fun getObject(params: JsonObject): CompletableFuture<JsonObject> {
        clientCalls += "getObject" to params
        if (params["entityName"].asString == "Unreadable") return CompletableFuture.failedFuture(IllegalStateException("lookup failed"))
        return CompletableFuture.completedFuture(JsonObject().apply { add("objects", com.google.gson.JsonArray()) })
    }

    /** Every command the agent asks to run is permitted. */
    @JsonRequest("client/getCommandExecutionPermission")
    fun permit(params: JsonObject): CompletableFuture<JsonObject> = CompletableFuture.completedFuture(
        JsonObject().apply { addProperty("isPermitted", true); addProperty("isCommandWhiteListed", false) })

    /** Runs the client-side LLM functions the server declares; any other name is refused. */
    @JsonRequest("client/callFunction")
    fun callFunction(params: JsonObject): CompletableFuture<JsonObject> {
        clientCalls += "callFunction" to params
        if (params["function"].asString !in setOf("find_references", "get_opened_files")) return CompletableFuture.failedFuture(
            org.eclipse.lsp4j.jsonrpc.ResponseErrorException(org.eclipse.lsp4j.jsonrpc.messages.ResponseError(org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode.MethodNotFound, "Unknown function", null)))
        return CompletableFuture.completedFuture(JsonObject().apply { addProperty("content", "client ran ${params["function"].asString} with ${params["params"].asString}") })
    }

    override fun notifyProgress(params: org.eclipse.lsp4j.ProgressParams) { messages += "progress ${params.token.left}" }
    override fun telemetryEvent(`object`: Any?) { messages += "telemetry $`object`" }
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) { messages += "diagnostics ${diagnostics.uri}" }
    override fun showMessage(messageParams: MessageParams) { messages += messageParams.message }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
        CompletableFuture.completedFuture(requestParams.actions?.firstOrNull())
    override fun logMessage(message: MessageParams) { messages += message.message }
}

/**
 * The language server wired to a client through lsp4j over in-memory pipes, talking to the
 * stand-in gateway with its token.
 */
class LspTestSession {
    val server = LanguageServer(
        authInfoProvider = object : ChangeNotifier(), AuthInfoProvider {
            override var authInfo: AuthInfo? = AuthInfo(AuthData(TestGateway.TOKEN))
            override fun invalidate() {
                authInfo = null
                notifyChanged()
            }
        },
        grazieServerProvider = object : ChangeNotifier(), GrazieServerProvider {
            override val serverUrl: String = TestGateway.url
        },
    )
    val client = RecordingClient()

    private val toServer = Pipe.open()
    private val toClient = Pipe.open()

    private val serverLauncher = LSPLauncher.Builder<LanguageClient>()
        .setLocalService(server).setRemoteInterface(LanguageClient::class.java)
        .setInput(Channels.newInputStream(toServer.source())).setOutput(Channels.newOutputStream(toClient.sink()))
        .configureGson { it.configure() }
        .create()
    private val clientLauncher = Launcher.Builder<ServerRequests>()
        .setLocalService(client).setRemoteInterface(ServerRequests::class.java)
        .setInput(Channels.newInputStream(toClient.source())).setOutput(Channels.newOutputStream(toServer.sink()))
        .configureGson { it.configure() }
        .create()

    /** The server as the client sees it: the standard LSP requests. */
    val remote: org.eclipse.lsp4j.services.LanguageServer get() = clientLauncher.remoteProxy

    init {
        server.connect(serverLauncher.remoteProxy)
        serverLauncher.startListening()
        clientLauncher.startListening()
    }

    /** Sends a request outside the standard LSP ones and returns its raw JSON answer. */
    fun request(method: String, params: Any?): JsonElement? {
        return clientLauncher.remoteEndpoint.request(method, params).get(20, TimeUnit.SECONDS) as JsonElement?
    }

    fun close() {
        toServer.sink().close()
        toClient.sink().close()
    }
}
