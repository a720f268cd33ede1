/*
 * Runs one chat turn for the language server, either as a plain LLM conversation or as an agent
 * run. On the plain path, context attachments are first answered as function calls and their
 * results stored in toAppend. The LLM is then streamed round after round: text goes straight to
 * the client and into resultMessage, and tool calls are resolved and added to the conversation for
 * the next round. On the agent path, each agent state is forwarded to the client, and a finished
 * state closes the session diff and cleans up the executor. Callers own toAppend and
 * resultMessage, which are filled in place.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.AgentStateUpdate
import ai.grazie.code.lsp.server.features.AgentStateUpdateParams
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendAgentStateUpdate
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.code.lsp.server.features.agents.AgentUtil
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.WrenchAgent
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.asFlow
import java.util.UUID

internal object SendMessageChat {
    /**
     * Times the plain chat path under the "Chat with functions" label and passes every argument
     * through unchanged, with params moved ahead of chatId to match the callee's order.
     */
    internal suspend fun runChatWithTimer(
        service: CodeEngineChatService,
        uuidAsString: String,
        chatId: UUID?,
        params: ChatSendMessageParams,
        uuid: UUID?,
        chatClient: ChatLlmApiClient,
        chat: LspChat,
        toAppend: MutableList<TasksChatMessage>,
        resultMessage: StringBuilder,
    ) {
        CodeEngineChatService.logger.withTimer({ "Chat with functions" }) {
            handlePlainChatRequest(service, uuidAsString, params, chatId, uuid, chatClient, chat, toAppend, resultMessage)
        }
    }

    private fun handleFunctionCalls(
        calls: List<TasksChatFunctionCallMessage>,
        context: LLMFunctionContext,
        toAppend: MutableList<TasksChatMessage>
    ) {
        // Every call is resolved before anything is appended, and associateWith keys a map by
        // call. Calls that compare equal therefore collapse into one entry that keeps the last
        // response.
        calls.associateWith {
            context.respondToFunctionCall(it)
        }.forEach { (call, response) ->
            toAppend += TasksChatFunctionCallMessage(call.functionName, call.content)
            toAppend +=
                TasksChatFunctionResponseMessage(response.functionName, response.result)
        }
    }

    /**
     * Plain LLM interactions:
     *   * context attach (implicit and explicit)
     *   * function context (implicit and explicit)
     *   * direct call to LLM with a prompt
     */
    private suspend fun handlePlainChatRequest(
        service: CodeEngineChatService,
        uuidAsString: String,
        params: ChatSendMessageParams,
        chatId: UUID?,
        uuid: UUID?,
        chatClient: ChatLlmApiClient,
        chat: LspChat,
        toAppend: MutableList<TasksChatMessage>,
        resultMessage: StringBuilder
    ) {
        val client = service.client
        val server = service.server

        val context = LLMFunctionContext(client, server.clientService, uuidAsString)

        // Answering attachments up front puts their results in the history before the first LLM
        // request.
        handleFunctionCalls(with(service) { params.contextAttachments.translateToFunctionCalls() }, context, toAppend)

        // If the client sends no modelId, GPT-4o mini is used, and the chosen profile is saved as
        // the chat's last used one.
        val profile = LLMProfileID(params.modelId ?: JetBrainsAIModels.OpenAI.GPT4oMini.id)
        // A null chatId fails here with a NullPointerException before any LLM call.
        service.chatsRepository.setLastUsedProfile(chatId!!, profile.id)

        val systemPrompts = mutableListOf<String>()
        // Agents may add system prompts; they are collected once and reused in every round.
        service.collectContextViaAgents(params, uuid!!, chatId, systemPrompts)

        val possibleFunction = mutableListOf<TaskStreamFunctionCall>()

        // The LLM is asked again as long as it answers with a function call; the call results are appended to the conversation
        while (true) {
            // These flags and buffers are reset each round, so each round's decision depends only
            // on its own stream.
            var encounteredFunctionCall = false
            var encounteredText = false
            val functionName = StringBuilder()
            val functionContent = StringBuilder()

            // Each round resends the stored history plus everything appended so far, so the
            // results of earlier calls reach the model.
            val flow = chatClient.chat(
                LLMPromptID("chat"),
                profile,
                with(service) { (chat.history + toAppend).toLLMChat(true) {
                    systemPrompts.forEach {
                        system(it)
                    }
                } },
                llmToolsAttributes
            )

            // Text pieces are forwarded as they arrive. Tool-call pieces from one round are joined
            // into a single name and argument string; for example, names "read" and "File" become
            // "readFile", and a null name adds nothing.
            flow.collect { item ->
                when (item) {
                    is LLMStreamText -> {
                        encounteredText = true
                        resultMessage.append(item.content)
                        val chunkParams = MessageChunkParams(uuidAsString, item.content, false)
                        sendMessageChunk(service.client, service.streamingMethod, chunkParams)
                    }

                    is LLMStreamToolCall -> {
                        encounteredFunctionCall = true
                        functionName.append(item.name ?: "")
                        functionContent.append(item.content)
                    }

                    else -> {}
                }
            }

            if (encounteredFunctionCall) {
                // The joined pieces are rebuilt as a Start/Delta/Finish sequence so that
                // collectFunctionCalls can parse them like a task stream.
                possibleFunction += listOf(TaskStreamFunctionCall.Start(functionName.toString()), TaskStreamFunctionCall.Delta(functionContent.toString()), TaskStreamFunctionCall.Finish)
            }

            if (encounteredFunctionCall && encounteredText) {
                CodeEngineChatService.logger.warning { "Got mixed response from LLM that includes both functions and text" }
            }

            // The list is filled only in rounds that saw a tool call and is cleared after use, so
            // no call is handled twice.
            if (possibleFunction.isNotEmpty()) {
                val functions = with(service) { possibleFunction.asFlow().collectFunctionCalls() }
                handleFunctionCalls(functions, context, toAppend)
                possibleFunction.clear()
            }

            if (!encounteredFunctionCall) {
                // The closing empty chunk has its finished flag set to true and is sent only once,
                // just before returning.
                val finalChunkParams = MessageChunkParams(uuidAsString, "", true)
                sendMessageChunk(service.client, service.streamingMethod, finalChunkParams)
                return
            }
        }
    }

    /**
     * Throws "Unauthorized" when no agents client is available, so the agent path stops before
     * anything runs.
     */
    private fun getChatClientApi(service: CodeEngineChatService) = service.clients.agentsClient.get()
        ?: throw Exception("Unauthorized")

    internal suspend fun handleAgentExecutionRequest(
        params: ChatSendMessageParams,
        service: CodeEngineChatService,
        chatId: UUID?,
        uuidAsString: String,
        toAppend: MutableList<TasksChatMessage>
    ) {
        val query = params.message
        val agent = WrenchAgent(service.agentsProvider)
        // Always false here, so state updates are built as non-readonly.
        val isReadonlyAgent = false
        val server = service.server
        val clientRequester = server.clientService
        // A null chatId fails here, before the agent starts.
        val diffContext = SessionDiffContext(chatId!!)
        val clientInteractionContext = ClientInteractionContext(clientRequester, chatId)
        val api = getChatClientApi(service)

        val executor = service.agentsProvider.getExecutor(api)

        agent.execute(query, api, clientInteractionContext, executor, diffContext) { agentState ->
            val update = with(AgentUtil) { agentState.toAgentStateUpdate(isReadonlyAgent) } as AgentStateUpdate
            val chunkParams = AgentStateUpdateParams(uuidAsString, update, agentState.isFinished())
            // Every state is sent to the client, and the update marked finished is the last one.
            sendAgentStateUpdate(service.client, service.streamingMethod, chunkParams)
            if (agentState.isFinished()) {
                try {
                    // runBlocking lets the suspending diff finish run inside this callback, on the
                    // thread that called it.
                    runBlocking {
                        finishAgentState(service, diffContext, clientRequester, agentState)
                    }
                    // The finished state must carry a result; a null result throws here, after the
                    // diff has been finished; the executor is cleaned up all the same.
                    toAppend += TasksChatAssistantMessage(update.result!!)
                } finally {
                    // Runs even when finishing or building the result throws, so the executor is
                    // released on every finished state.
                    runBlocking { cleanupAgentExecutor(executor) }
                }
            }
        }
    }
}
