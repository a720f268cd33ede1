// Stands in for the LLM gateway server, which can't be had: a plain Ktor server on localhost that
// answers the client in ai.grazie.api.gateway.client with text computed from each request.
package stub.gateway

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The stand-in gateway on localhost: [port] 0 picks a free port, [start] returns the one bound.
 * Every request must carry `Authorization: Bearer <token>`.
 */
class StandInGateway(private val port: Int, private val token: String) {
    private var server: EmbeddedServer<*, *>? = null

    fun start(): Int {
        val s = embeddedServer(CIO, port = port, host = "localhost") {
            routing {
                get("/v7/llm/profiles") {
                    if (authorized(call)) call.respondText(Json.encodeToString(JsonArray.serializer(), profiles()), ContentType.Application.Json)
                }
                post("/v7/llm/chat/stream") {
                    if (authorized(call)) stream(call, chatAnswer(Json.parseToJsonElement(call.receiveText()).jsonObject))
                }
                post("/v5/task/stream") {
                    if (!authorized(call)) return@post
                    val request = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val id = request["id"]!!.jsonPrimitive.content
                    val params = request["parameters"]!!.jsonObject
                    val text = Tasks.answer(id.substringBefore(':'), params)
                    if (text == null) call.respondText("Unknown task $id", status = HttpStatusCode.NotFound)
                    else stream(call, chunks(text).map { event("text", it) })
                }
            }
        }
        server = s
        s.start(wait = false)
        val bound = runBlocking { s.engine.resolvedConnectors().first().port }
        return bound
    }

    fun stop() {
        server?.stop(100, 1000)
    }

    private suspend fun authorized(call: ApplicationCall): Boolean {
        if (call.request.headers["Authorization"] == "Bearer $token") return true
        call.respondText("Unauthorized: missing or wrong token", status = HttpStatusCode.Unauthorized)
        return false
    }

    /** Sends [events] one JSON document a line, flushing after each so the client sees chunks. */
    private suspend fun stream(call: ApplicationCall, events: List<JsonObject>) {
        call.respondTextWriter(ContentType.Text.Plain) {
            for (e in events) {
                write(Json.encodeToString(JsonObject.serializer(), e))
                write("\n")
                flush()
            }
        }
    }

    private fun profiles() = buildJsonArray {
        for (id in MODELS) add(buildJsonObject {
            put("id", buildJsonObject { put("id", id) })
            put("name", id.substringAfter('-').replace('-', ' '))
        })
    }

    companion object {
        val MODELS = listOf(
            "openai-gpt-4o-mini", "openai-gpt-4o", "anthropic-claude-3.7-sonnet", "anthropic-claude-4-sonnet",
            "google-chat-gemini-flash-2.0",
        )

        fun event(type: String, content: String, name: String? = null, id: String? = null) = buildJsonObject {
            put("type", type)
            put("content", content)
            name?.let { put("name", it) }
            id?.let { put("id", it) }
        }

        /** Splits [text] into pieces of a few words each, keeping every character. */
        fun chunks(text: String): List<String> =
            Regex("\\S*\\s*").findAll(text).map { it.value }.filter { it.isNotEmpty() }.chunked(3) { it.joinToString("") }.toList()
                .ifEmpty { listOf("") }

        /**
         * A chat answer: the first `CALL <tool> <json>` line (also behind a markdown `>` quote) of
         * the newest user message that has no result yet becomes a tool call; once all have
         * results, the answer is built from the results; without such lines it is built from the
         * messages, tool results before that message and system messages after the first (context
         * added to the instructions) included.
         */
        fun chatAnswer(request: JsonObject): List<JsonObject> {
            val messages = request["chat"]!!.jsonObject["messages"]!!.jsonArray.map { it.jsonObject }
            fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
            val lastUser = messages.indexOfLast { it.str("role") == "User" }
            val user = messages.getOrNull(lastUser)?.str("content") ?: ""
            val after = messages.drop(lastUser + 1)
            val results = after.filter { it.str("role") == "FunctionResult" }
            val calls = user.lines().map { it.trim().removePrefix(">").trim() }.filter { it.startsWith("CALL ") }.map {
                val rest = it.removePrefix("CALL ").trim()
                rest.substringBefore(' ') to rest.substringAfter(' ', "{}").trim().ifEmpty { "{}" }
            }
            val seen = mutableMapOf<String, Int>()
            val pending = calls.withIndex().firstOrNull { (_, call) ->
                val n = seen.merge(call.first, 1, Int::plus)!!
                results.count { it.str("functionName") == call.first } < n
            }
            if (pending != null) {
                val (tool, args) = pending.value
                return listOf(event("tool_call", args, tool, "call_${lastUser}_${pending.index}"))
            }
            val text = if (results.isNotEmpty()) {
                "Results:\n" + results.joinToString("\n") { "${it.str("functionName")}: ${it.str("content")}" }
            } else {
                val lines = user.lines().filter { it.isNotBlank() }
                "You wrote ${lines.size} lines (${user.length} characters) in a chat of ${messages.size} messages, " +
                    "beginning \"${lines.firstOrNull()?.take(80) ?: ""}\" and ending \"${lines.lastOrNull()?.take(80) ?: ""}\"." +
                    messages.take(lastUser).filter { it.str("role") == "FunctionResult" }
                        .joinToString("") { "\nEarlier ${it.str("functionName")}: ${it.str("content")?.take(300)}" } +
                    messages.drop(1).filter { it.str("role") == "System" }.joinToString("") { "\nContext: ${it.str("content")?.take(1000)}" }
            }
            return chunks(text).map { event("text", it) }
        }
    }
}

/** Starts the stand-in gateway: `--port N --token T`, or GATEWAY_PORT and GATEWAY_TOKEN. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = (arg("--port") ?: System.getenv("GATEWAY_PORT") ?: "8700").toInt()
    val token = arg("--token") ?: System.getenv("GATEWAY_TOKEN") ?: error("A token is required: --token T or GATEWAY_TOKEN")
    val gateway = StandInGateway(port, token)
    val bound = gateway.start()
    System.err.println("Stand-in gateway on http://localhost:$bound")
    Thread.currentThread().join()
}
