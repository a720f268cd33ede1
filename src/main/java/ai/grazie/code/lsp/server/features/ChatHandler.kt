/*
 * Declares the chat JSON-RPC requests; lsp4j joins the segment and each request name with a slash,
 * so calls arrive as "chat/sendMessage", "chat/delete" and so on. Every method answers through a
 * CompletableFuture, and the listing, mode and all-chats requests take no parameters.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.services.storage.LspChat
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

@JsonSegment(CHAT_PREFIX)
interface ChatHandler {
  /**
   * The reply is a streaming response that also carries the chat id.
   */
  @JsonRequest(CHAT_SEND_MESSAGE)
  fun sendMessage(params: ChatSendMessageParams): CompletableFuture<StreamingResponseWithChatId>

  @JsonRequest(CHAT_SET_SYSTEM_PROMPT)
  fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult>

  @JsonRequest(CHAT_GET_HISTORY)
  fun getChatHistory(params: ChatHistoryParams): CompletableFuture<ChatHistoryResult>

  @JsonRequest(CHAT_DELETE)
  fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult>

  @JsonRequest(CHAT_GET_ALL_IDS_AND_NAMES)
  fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult>

  @JsonRequest(CHAT_RENAME)
  fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult>

  @JsonRequest(CHAT_DUPLICATE)
  fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult>

  @JsonRequest(CHAT_SET_OPTION)
  fun setOption(params: ChatSetOptionParams): CompletableFuture<ChatSetOptionResult>

  @JsonRequest(CHAT_MODES)
  fun getChatModes(): CompletableFuture<List<ChatMode>>

  /**
   * Returns whole stored chats, not just the ids and names from getAllChatIdsAndNames.
   */
  @JsonRequest(CHAT_ALL)
  fun getAllChats(): CompletableFuture<List<LspChat>>
}
