/*
 * Serves chat requests from an LSP client. Each request maps to a chat stored in a ChatsRepository
 * under a UUID, and most handlers make one repository call and return an already-completed future.
 * Sending a message launches a cancellable coroutine under a fresh request UUID that streams the
 * answer; the user message and any accumulated assistant text are stored once that coroutine
 * completes. In agent mode, the first message of an unnamed chat also starts a separate coroutine
 * that generates a title, renames the chat and notifies the client. Helper extensions turn stored
 * task-chat messages into an LLMChat and rebuild streamed function-call fragments into whole
 * calls.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CachesConfig
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ChangeTitleNotificationParams
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDeleteResult
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatDuplicateResult
import ai.grazie.code.lsp.server.features.ChatFileContextAttachment
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatHistoryResult
import ai.grazie.code.lsp.server.features.ChatIdsAndNamesResult
import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetOptionParams
import ai.grazie.code.lsp.server.features.ChatSetOptionResult
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.FileRequest
import ai.grazie.code.lsp.server.features.FileRequestUtil
import ai.grazie.code.lsp.server.features.StreamingResponseWithChatId
import ai.grazie.code.lsp.server.features.agents.Agent
import ai.grazie.code.lsp.server.features.agents.AgentProvider
import ai.grazie.code.lsp.server.features.agents.AgentUtil
import ai.grazie.code.lsp.server.features.agents.ClientInteractionContext
import ai.grazie.code.lsp.server.features.agents.ExploreAgent
import ai.grazie.code.lsp.server.features.agents.ProjectContextAgent
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.storage.ChatsRepository
import ai.grazie.code.lsp.server.services.storage.InMemoryChatsRepository
import ai.grazie.code.lsp.server.services.storage.LspChat
import ai.grazie.code.lsp.server.services.storage.clearOption
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.data.TaskStreamFunctionCall
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.chat.TasksChatAssistantMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatTaskMessage
import ai.grazie.model.task.library.v2.chat.TasksChatUserMessage
import ai.grazie.model.task.library.v2.text.TextGenerateChatTitleTask
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.LoggerFactory
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.services.LanguageClient

/**
 * The default repository keeps chats in memory, so they last only as long as this instance unless
 * another repository is passed in.
 */
class CodeEngineChatService(
    val clients: Clients,
    private val coroutineManager: CancellableCoroutineManager,
    cachesConfig: CachesConfig?,
    val chatsRepository: ChatsRepository = InMemoryChatsRepository(),
) : ConnectableChatService {
    /**
     * Built from the optional caches config and shared by the explore and project-context agents,
     * which also take their executor from it.
     */
    val agentsProvider: AgentProvider = AgentProvider(cachesConfig)

    companion object {
        internal val logger = LoggerFactory.create(CodeEngineChatService::class.qualifiedName!!)
    }

    /**
     * JSON-RPC method names; title changes are sent on the private one only by
     * sendTitleChangeNotification.
     */
    val streamingMethod: String = "chat/messageChunk"
    private val changeTitleNotificationMethod: String = "chat/changeTitleNotification"

    /**
     * Both are set only by connect, and reading either before connect throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: LanguageClient
    lateinit var server: LanguageServer

    /**
     * Presents each attached file as a synthetic function call whose content is a gson-serialized
     * FileRequest.WithUri for that file's URI; an empty list gives an empty list.
     */
    fun List<ChatFileContextAttachment>.translateToFunctionCalls(): List<TasksChatFunctionCallMessage> {
        return map {
            TasksChatFunctionCallMessage(
                GET_FILE_LLM_FUNCTION_NAME, FileRequestUtil.gson.toJson(FileRequest.WithUri(it.uri))
            )
        }
    }

    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
        // A null server throws NullPointerException here, after client has already been assigned.
        this.server = server!!
    }

    override fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId> {
        // The getter throws when no features client is available; that error is returned as a
        // failed future before any chat is created.
        val chatClient = runCatching { chatLlmApiClient }.getOrElse { return CompletableFuture.failedFuture(it) }
        // Identifies this streaming request and its cancellable coroutine, and is separate from
        // the chat id.
        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()
        // A missing chatId starts a new chat, and a malformed one throws IllegalArgumentException.
        // An existing chat is reused; otherwise one is created under that id.
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        val chat = chatsRepository.getChat(chatId) ?: chatsRepository.createChat(chatId)
        // Holds this turn's messages in order, starting with the user message. The assistant reply
        // is added after streaming, so the repository receives them in sequence.
        val toAppend: MutableList<TasksChatMessage> = mutableListOf(TasksChatUserMessage(params.message))
        val resultMessage = StringBuilder()

        // A title is generated only for an unnamed chat in Agent mode. The snapshot copy keeps the
        // title input to the user message even if toAppend grows later.
        if (chat.chatName == null && params.chatMode == ChatMode.Agent) {
            val messages = toAppend.toList()
            coroutineManager.launchCancellable(UUID.randomUUID()) {
                logger.withTimer(
                    { "Generating Chat Title from user message" }, {
                        generateAndSetTitle(chatId, messages)
                    })
            }
        }
        // The completion handler runs whether streaming finishes, fails or is cancelled, so the
        // user message is always stored. For example, a request cancelled before any chunk arrives
        // stores only the user message, with no assistant message.
        coroutineManager.launchCancellable(uuid) {
            sendMessageChunks(uuidAsString, chatId, params, uuid, chatClient, chat, toAppend, resultMessage)
        }.invokeOnCompletion {
            if (resultMessage.isNotEmpty()) {
                toAppend.add(TasksChatAssistantMessage(resultMessage.toString()))
            }
            chatsRepository.appendMessages(chatId, *toAppend.toTypedArray())
            // Blocks the thread running the completion handler until completeChatMessages returns.
            runBlocking {
                completeChatMessages(chat, chatId)
            }
        }
        // Returns before any chunk is streamed; the first id is the request UUID and the second is
        // the chat id.
        return CompletableFuture.completedFuture(StreamingResponseWithChatId(uuidAsString, chatId.toString()))
    }

    /**
     * Runs up to two agents in order, explore and then project context, adding each finished
     * result to toAppend. Each flag that is on is recorded as a "true" option, and each flag that
     * is off clears its option. A missing agents client throws at get()!! before any option
     * changes.
     */
    suspend fun collectContextViaAgents(
        params: ChatSendMessageParams, uuid: UUID, chatId: UUID, toAppend: MutableList<String>
    ) {
        val api: SuspendableAPIGatewayClient = clients.agentsClient.get()!!
        if (params.collectExplorationResults) {
            val agent = ExploreAgent(agentsProvider)
            runAgentAndAppend(agent, params, api, uuid, toAppend)
            chatsRepository.setOption(chatId, "collectExplorationResults", "true")
        } else {
            chatsRepository.clearOption(chatId, "collectExplorationResults")
        }

        if (!params.collectProjectContext) {
            chatsRepository.clearOption(chatId, "collectProjectContext")
            return
        }
        val agent = ProjectContextAgent(agentsProvider)
        runAgentAndAppend(agent, params, api, uuid, toAppend, "Here is project information:\n")
        chatsRepository.setOption(chatId, "collectProjectContext", "true")
    }

    /**
     * Converts every interactive update to a state update but keeps only the finished one. Its
     * result, with the prefix in front, is added to toAppend, and result!! expects a finished
     * update to carry a result.
     */
    private suspend fun runAgentAndAppend(
        agent: Agent,
        params: ChatSendMessageParams,
        api: SuspendableAPIGatewayClient,
        uuid: UUID,
        toAppend: MutableList<String>,
        prefix: String = ""
    ) {
        agent.execute(
            params.message, api, ClientInteractionContext(server.clientService, uuid), agentsProvider.getExecutor(api),
            null
        ) { data: AgentInteractiveExecutionData ->
            val chunk = with(AgentUtil) { data.toAgentStateUpdate(true) }
            if (chunk.isFinished) {
                toAppend.add(prefix + chunk.result!!)
            }
        }
    }

    /**
     * Waits at most five seconds for the client. On timeout the request is abandoned and null is
     * returned, with no error.
     */
    suspend fun SessionDiffContext.sendDiff(clientRequester: ClientRequester, agentId: UUID) {
        withTimeoutOrNull(5.seconds) {
            clientRequester.requestSessionDiff(this@sendDiff, agentId)
        }
    }


    /**
     * Clears the chat's history and stores the prompt as a single assistant message.
     * toLLMChatForTitleGeneration skips this leading message. A missing chatId makes a fresh id,
     * which is returned.
     */
    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> {
        val chatId = params.chatId?.let { UUID.fromString(it) } ?: UUID.randomUUID()
        chatsRepository.clearChat(chatId)
        chatsRepository.appendMessages(chatId, TasksChatAssistantMessage(params.prompt))
        return CompletableFuture.completedFuture(ChatSetSystemPromptResult(chatId.toString()))
    }

    override fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult> {
        val chatId = UUID.fromString(params.chatId)
        val chat = chatsRepository.getChat(chatId)
        // An unknown chat gives an empty list rather than an error, and each message is rendered
        // with toString.
        return CompletableFuture.completedFuture(ChatHistoryResult(chat?.history?.map { it.toString() } ?: emptyList()))
    }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> {
        val chatId = UUID.fromString(params.chatId)
        // The result carries whatever removeChat reports.
        val success = chatsRepository.removeChat(chatId)
        return CompletableFuture.completedFuture(ChatDeleteResult(success))
    }

    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> {
        // Chats without a name map to null.
        fun List<LspChat>.toUuidStringChatNameMap(): Map<String, String?> {
            return associate { it.id.toString() to it.chatName }
        }

        return CompletableFuture.completedFuture(
            ChatIdsAndNamesResult(chatsRepository.getAllChats().toUuidStringChatNameMap())
        )
    }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> {
        val chatId = UUID.fromString(params.chatId)
        chatsRepository.renameChat(chatId = chatId, newName = params.newName)
        // Always reports true, whether or not the chat existed.
        return CompletableFuture.completedFuture(ChatRenameResult(true))
    }

    override fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult> {
        val chatId = UUID.fromString(params.chatId)
        // A copy is attempted only when the source chat exists; an unknown id gives false and a
        // null id.
        val chatCopyId = chatsRepository.getChat(chatId)?.let {
            chatsRepository.copyChat(chatId)
        }?.id
        return CompletableFuture.completedFuture(
            ChatDuplicateResult(
                chatCopyId != null,
                if (chatCopyId != null) chatCopyId.toString() else null
            )
        )
    }

    override fun setOption(params: ChatSetOptionParams): CompletableFuture<ChatSetOptionResult> {
        val chatId = UUID.fromString(params.chatId)
        chatsRepository.setOption(chatId, params.key, params.value)
        return CompletableFuture.completedFuture(ChatSetOptionResult(true))
    }

    override fun getChatModes(): CompletableFuture<List<ChatMode>> {
        // A fixed list of three modes.
        return CompletableFuture.completedFuture(listOf(ChatMode.Chat, ChatMode.Edit, ChatMode.Agent))
    }

    override fun getAllChats(): CompletableFuture<List<LspChat>> {
        return CompletableFuture.completedFuture(chatsRepository.getAllChats())
    }

    /**
     * Rebuilds streamed function calls. Start flushes any open call and opens a new one, Delta
     * appends argument text, and Finish closes the current call. For example, Start(a),
     * Delta("{"), Delta("}"), Start(b), Delta("x") gives a with "{}" and b with "x", where b comes
     * from the final flush. Other stream items are ignored.
     */
    suspend fun Flow<TaskStreamFunctionCall>.collectFunctionCalls(): List<TasksChatFunctionCallMessage> {
        fun addFunctionCall(
            functions: ArrayList<TasksChatFunctionCallMessage>, name: String?, content: StringBuilder
        ) {
            // Text collected while no call is open, such as deltas before the first Start or after
            // a Finish, is dropped here because name is null.
            if (name == null) return
            functions.add(TasksChatFunctionCallMessage(name, content.toString()))
        }

        var name: String? = null
        var content = StringBuilder()
        val functions = arrayListOf<TasksChatFunctionCallMessage>()
        collect {
            when (it) {
                is TaskStreamFunctionCall.Start -> {
                    addFunctionCall(functions, name, content)
                    name = it.functionName
                    content = StringBuilder()
                }

                is TaskStreamFunctionCall.Delta -> {
                    content.append(it.delta)
                }

                is TaskStreamFunctionCall.Finish -> {
                    addFunctionCall(functions, name, content)
                    // content is left as is, but the next Start replaces it. With name null, a
                    // final flush after Finish adds nothing.
                    name = null
                }

                else -> {}
            }
        }
        // flush the call still pending when the stream ends
        addFunctionCall(functions, name, content)
        return functions
    }

    /**
     * Uses the given messages, or else the stored history, which throws if the chat no longer
     * exists. Only text deltas from the streamed title task are concatenated. The chat is renamed
     * even if the title is empty.
     */
    suspend fun generateAndSetTitle(chatId: UUID, messages: List<TasksChatMessage>? = null) {
        val chatClient = clients.featuresClient.get()
        if (chatClient == null) {
            logger.warning { "Unauthorized for setting title" }
            return
        }
        val history = messages ?: chatsRepository.getChat(chatId)!!.history
        val task = titleFeature.default(toLLMChatForTitleGeneration(history))
        val title = StringBuilder("")
        chatClient.tasksWithStreamData().execute(task).collect {
            if (it is TaskStreamText.Delta) {
                title.append(it.delta)
            }
        }
        chatsRepository.renameChat(chatId, title.toString())
        val params = ChangeTitleNotificationParams(chatId.toString(), title.toString())
        (client as? Endpoint)?.let {
            sendTitleChangeNotification(it, params)
        } ?: run {
            logger.info { "Client is not an endpoint. Title change notification can not be sent" }
        }
        logger.info { "Title set successfully" }
    }

    private val titleFeature = TextGenerateChatTitleTask

    private fun sendTitleChangeNotification(endpoint: Endpoint, params: ChangeTitleNotificationParams) {
        endpoint.notify(changeTitleNotificationMethod, params)
    }

    private fun toLLMChatForTitleGeneration(messages: List<TasksChatMessage>): LLMChat {
        // we want to get the first user message, so skip the fake assistant message if present
        if (messages.isNotEmpty() && messages.first() is TasksChatAssistantMessage) {
            // A history holding only that leading message becomes an empty chat.
            return messages.subList(1, messages.size).toLLMChat(false)
        }
        return messages.toLLMChat(false)
    }

    /**
     * Task and task-call messages are always dropped. Function calls and responses are kept only
     * when shouldLogFunctions is true, and function calls become assistant entries. extras runs
     * after all messages are added, so it can append trailing entries before build.
     */
    fun List<TasksChatMessage>.toLLMChat(
        shouldLogFunctions: Boolean, extras: LLMChat.Builder.() -> Unit = {}
    ): LLMChat {
        val chatBuilder = LLMChat.Builder()
        forEach {
            when (it) {
                is TasksChatTaskMessage -> null

                is TasksChatTaskCallMessage -> null

                is TasksChatFunctionCallMessage -> {
                    if (shouldLogFunctions) {
                        chatBuilder.assistant(it.functionName, it.content)
                    }
                    null
                }

                is TasksChatFunctionResponseMessage -> {
                    if (shouldLogFunctions) {
                        chatBuilder.function(it.functionName, it.result)
                    }
                    null
                }

                is TasksChatUserMessage -> {
                    chatBuilder.user(it.content)
                }

                is TasksChatAssistantMessage -> {
                    chatBuilder.assistantText(it.content)
                }
            }
        }
        chatBuilder.run(extras)
        return chatBuilder.build()
    }

    /**
     * Each read wraps the current features client in a new adapter, so a client that appears later
     * is picked up. When none is available it throws Exception("Unauthorized"), which sendMessage
     * catches.
     */
    @get:Throws(Exception::class)
    val chatLlmApiClient: ChatLlmApiClient
        get() {
            val chatClient = clients.featuresClient.get() ?: throw Exception("Unauthorized")
            return CodeEngineChatServiceApiClient(chatClient)
        }

    /**
     * Passes chat calls unchanged to the gateway client's v7 LLM chat API and returns its stream.
     */
    private class CodeEngineChatServiceApiClient(val chatClient: SuspendableAPIGatewayClient) : ChatLlmApiClient {
        override suspend fun chat(
            prompt: LLMPromptID, profile: LLMProfileID, chat: LLMChat, parameters: Attributes
        ): Flow<LLMStreamData> {
            return chatClient.llm().v7().chat(
                prompt, profile, chat, parameters
            )
        }
    }
}
