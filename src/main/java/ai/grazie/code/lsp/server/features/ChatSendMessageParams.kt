/*
 * Only message and chatId must be given; the rest default to no attachments, no model, Chat mode
 * and no context collection.
 */
package ai.grazie.code.lsp.server.features

data class ChatSendMessageParams(
  val message: String,
  val chatId: String?,
  val contextAttachments: List<ChatFileContextAttachment> = emptyList(),
  val modelId: String? = null,
  val chatMode: ChatMode = ChatMode.Chat,
  val collectProjectContext: Boolean = false,
  val collectExplorationResults: Boolean = false,
)
