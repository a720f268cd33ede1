package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.SendDiffRequestResult
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.features.toSendDiffRequestParams
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.utils.attributes.Attributes
import ai.koog.prompt.executor.model.PromptExecutor
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.services.LanguageClient

/** The LLM chat the chat service streams its answers from. */
interface ChatLlmApiClient {
    suspend fun chat(prompt: LLMPromptID, profile: LLMProfileID, chat: LLMChat, parameters: Attributes): Flow<LLMStreamData>
}

/** What an LLM function needs while it runs for the chat stream [uuid]: the client and its `client/` requests. */
data class LLMFunctionContext(val client: LanguageClient, val clientService: ClientRequester, val uuid: String)

/** Answers one chat message: the coding agent in Agent mode, the plain LLM chat with functions otherwise. */
internal suspend fun CodeEngineChatService.sendMessageChunks(
    uuidAsString: String,
    chatId: UUID,
    params: ChatSendMessageParams,
    uuid: UUID,
    chatClient: ChatLlmApiClient,
    chat: LspChat,
    toAppend: MutableList<TasksChatMessage>,
    resultMessage: StringBuilder,
) {
    /**
     * The mode is stored before either branch runs, so it is recorded even when the answer fails.
     */
    chatsRepository.setChatMode(chatId, params.chatMode)
    if (params.chatMode == ChatMode.Agent) {
        // This branch is not given resultMessage, so the caller appends no assistant text for
        // Agent messages; only toAppend carries their output.
        SendMessageChat.handleAgentExecutionRequest(params, this, chatId, uuidAsString, toAppend)
    } else {
        SendMessageChat.runChatWithTimer(this, uuidAsString, chatId, params, uuid, chatClient, chat, toAppend, resultMessage)
    }
}

/** After an answer is stored, a chat that has no title yet gets one. */
internal suspend fun CodeEngineChatService.completeChatMessages(chat: LspChat, chatId: UUID) {
    try {
        // The chat is read again because it may have gained messages since it was fetched; the
        // passed chat is used only when the id is no longer stored.
        generateChatTitleIfUnnamed(chatsRepository.getChat(chatId) ?: chat, chatId)
    } catch (e: Exception) {
        // A title failure is logged and dropped, so it never fails the completion step.
        CodeEngineChatService.logger.warning(e) { "Chat title was not generated" }
    }
}

/** Once the agent finished, the files it changed go to the client as one diff. */
internal suspend fun finishAgentState(
    service: CodeEngineChatService,
    diffContext: SessionDiffContext,
    clientRequester: ClientRequester,
    agentState: AgentInteractiveExecutionData,
) {
    // When nothing changed, no diff request is sent to the client.
    if (diffContext.affectedFiles.isEmpty() && diffContext.affectedDirectories.isEmpty()) return
    // with(service) brings the member extension sendDiff into scope; it waits at most 5 seconds
    // for the client.
    with(service) { diffContext.sendDiff(clientRequester, agentState.uuid) }
}

/** Releases what the agent's executor holds once the agent is done. */
internal fun cleanupAgentExecutor(executor: PromptExecutor) {
    (executor as? AutoCloseable)?.close()
}

/**
 * Suspends until the client answers, with no time limit of its own.
 */
suspend fun ClientRequester.requestSessionDiff(diffContext: SessionDiffContext, agentId: UUID): SendDiffRequestResult =
    sendDiffSessionResult(diffContext.toSendDiffRequestParams(agentId)).await()
