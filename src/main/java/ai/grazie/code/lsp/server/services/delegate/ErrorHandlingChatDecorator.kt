/*
 * Wraps a ConnectableChatService so that each chat request runs its delegate call inside the
 * withErrorHandling helper inherited from BaseErrorHandlingDecorator. The wrapped requests cover
 * sending messages, system prompts, history, deleting, renaming, duplicating, options, modes and
 * listing chats. Only connect bypasses that helper and goes straight to the delegate. The class
 * keeps no state beyond the delegate, so any required call order or chat storage comes from the
 * delegate.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDeleteResult
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatDuplicateResult
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatIdsAndNamesResult
import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatRenameResult
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.ChatSetOptionParams
import ai.grazie.code.lsp.server.features.ChatSetOptionResult
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptResult
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.storage.LspChat
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Implements the same interface it wraps, so it can stand in wherever a ConnectableChatService is
 * expected.
 */
class ErrorHandlingChatDecorator(private val delegate: ConnectableChatService) : BaseErrorHandlingDecorator(),
    ConnectableChatService {
    override fun connect(client: LanguageClient, server: LanguageServer?) {
        // The !! requires a non-null server. Passing null throws NullPointerException here,
        // outside withErrorHandling, before the delegate is reached.
        delegate.connect(client, server!!)
    }

    override fun sendMessage(params: ChatSendMessageParams) = withErrorHandling {
        delegate.sendMessage(params)
    }

    /**
     * From here on, each method declares its future type explicitly instead of leaving it to
     * inference from withErrorHandling's result.
     */
    override fun setSystemPrompt(params: ChatSetSystemPromptParams): CompletableFuture<ChatSetSystemPromptResult> =
        withErrorHandling {
            delegate.setSystemPrompt(params)
        }

    override fun getChatHistory(params: ChatHistoryParams) = withErrorHandling {
        delegate.getChatHistory(params)
    }

    override fun deleteChat(params: ChatDeleteParams): CompletableFuture<ChatDeleteResult> = withErrorHandling {
        delegate.deleteChat(params)
    }

    override fun getAllChatIdsAndNames(): CompletableFuture<ChatIdsAndNamesResult> = withErrorHandling {
        delegate.getAllChatIdsAndNames()
    }

    override fun renameChat(params: ChatRenameParams): CompletableFuture<ChatRenameResult> = withErrorHandling {
        delegate.renameChat(params)
    }

    override fun duplicateChat(params: ChatDuplicateParams): CompletableFuture<ChatDuplicateResult> = withErrorHandling {
        delegate.duplicateChat(params)
    }

    override fun setOption(params: ChatSetOptionParams): CompletableFuture<ChatSetOptionResult> = withErrorHandling {
        delegate.setOption(params)
    }

    override fun getChatModes(): CompletableFuture<List<ChatMode>> = withErrorHandling {
        delegate.getChatModes()
    }

    override fun getAllChats(): CompletableFuture<List<LspChat>> = withErrorHandling {
        delegate.getAllChats()
    }
}
