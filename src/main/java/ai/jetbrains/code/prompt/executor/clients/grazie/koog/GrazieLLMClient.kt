/*
 * Sends prompts to the gateway's chat API and turns the streamed reply back into agent messages.
 * execute wraps request in a retry loop. request converts the prompt with toLLMChat, passes tools
 * and temperature through attributes, and folds the stream pieces into one text reply and an
 * ordered list of tool calls. createGraziePromptExecutor puts an optional cache in front of
 * execute.
 */
package ai.jetbrains.code.prompt.executor.clients.grazie.koog

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.GatewayHTTPException
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.converters.toLLMTool
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache.PromptCachingStrategy
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.cache.model.PromptCache
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.params.LLMParams

/**
 * Asks the gateway's models for the agents: a prompt becomes an [LLMChat], the tools become
 * functions the model may call, and the streamed answer becomes responses. A failed request is
 * tried again up to [retryAttempts] times, except when the gateway refused it (4xx).
 */
class GrazieLLMClient(
    private val api: SuspendableAPIGatewayClient,
    private val params: LLMParams = LLMParams(),
    private val retryAttempts: Int = 1,
    private val cachingStrategy: PromptCachingStrategy? = null,
) {
    private val logger = LoggerFactory.create(GrazieLLMClient::class.qualifiedName!!)

    private fun Prompt.toLLMChat(): LLMChat = LLMChat.build {
        // Only the tool name and content of calls and results are passed, not their ids.
        for (m in messages) when (m) {
            is Message.System -> system(m.content)
            is Message.User -> user(m.content)
            is Message.Assistant -> assistantText(m.content)
            is Message.Tool.Call -> assistant(m.tool, m.content)
            is Message.Tool.Result -> function(m.tool, m.content)
        }
    }

    private fun attributes(prompt: Prompt, tools: List<ToolDescriptor>) = Attributes.build {
        val functions = tools.map { it.toLLMTool() }.map { LLMFunction(it.name, it.description, it.parameters) }
        // The functions attribute is sent only when there are tools. The prompt's temperature wins
        // over the client's, and no temperature is sent when both are null.
        if (functions.isNotEmpty()) json(LLMParameters.functions.fqdn, JSON.string(functions))
        (prompt.params.temperature ?: params.temperature)?.let { json(LLMParameters.temperature.fqdn, it.toString()) }
    }

    suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
        // attempt counts the requests made, so at most retryAttempts are sent in total. With the
        // default of 1, the first failure is rethrown, and a value of 0 or less behaves the same
        // way.
        var attempt = 1
        while (true) {
            try {
                return request(prompt, model, tools)
            } catch (e: GatewayHTTPException) {
                // A 4xx status is rethrown at once; any other status goes on to the next attempt
                // while attempts remain.
                if (e.status in 400..499 || attempt >= retryAttempts) throw e
                logger.warning(e) { "Request ${prompt.id} failed, attempt $attempt of $retryAttempts" }
            } catch (e: java.io.IOException) {
                // I/O failures are retried whatever their cause; any other exception leaves the
                // loop at once.
                if (attempt >= retryAttempts) throw e
                logger.warning(e) { "Request ${prompt.id} failed, attempt $attempt of $retryAttempts" }
            }
            attempt++
        }
    }

    private suspend fun request(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
        val text = StringBuilder()
        // Pieces of one call share its id (or, without ids, follow its named first piece).
        val calls = mutableListOf<Triple<String?, StringBuilder, StringBuilder>>()
        // A piece with no id and no name, or with the id of the last call, extends that call; any
        // other piece starts a new call. For example, (id a, name read, args {"p) followed by (id
        // a, empty name, args ath"}) gives one call named read with args {"path"}.
        fun piece(id: String?, name: String?, content: String) {
            val last = calls.lastOrNull()
            val call = if (last != null && (id == null && name.isNullOrEmpty() || id != null && id == last.first)) last
            else Triple(id, StringBuilder(), StringBuilder()).also { calls += it }
            // Names are concatenated across pieces, so a name split over several pieces is rebuilt
            // in order.
            name?.let { call.second.append(it) }
            call.third.append(content)
        }
        api.llm().v7().chat(LLMPromptID(prompt.id), LLMProfileID(model.id), prompt.toLLMChat(), attributes(prompt, tools)).collect {
            when (it) {
                is LLMStreamText -> text.append(it.content)
                is LLMStreamToolCall -> piece(it.id, it.name, it.content)
                is LLMStreamFunctionCall -> piece(null, it.name, it.content)
                else -> {}
            }
        }
        val responses = mutableListOf<Message.Response>()
        // A reply that has calls gets a text message only if text arrived, while an empty stream
        // still yields one empty assistant message. The text always comes before the calls.
        if (text.isNotEmpty() || calls.isEmpty()) responses += Message.Assistant(text.toString())
        calls.forEach { (id, name, args) -> responses += Message.Tool.Call(id, name.toString(), args.toString()) }
        return responses
    }
}

/** An executor over this client that answers a prompt seen before from [cache]. */
fun GrazieLLMClient.createGraziePromptExecutor(cache: PromptCache? = null): PromptExecutor = object : PromptExecutor {
    override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
        // A cache hit returns without contacting the gateway.
        cache?.get(prompt, tools, model)?.let { return it }
        // Only successful replies are stored, because a failure throws before put is reached.
        return this@createGraziePromptExecutor.execute(prompt, model, tools).also { cache?.put(prompt, tools, model, it) }
    }
}
