package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.LanguageService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import org.eclipse.lsp4j.services.LanguageClient

/** A service that talks back to the client (and, for the chat, to the server) once connected. */
interface Connectable {
    fun connect(client: LanguageClient, server: LanguageServer? = null)
}

/**
 * Chat requests come from [ChatHandler]; the client, and optionally the server, are handed over
 * through [Connectable].
 */
interface ConnectableChatService : ChatHandler, Connectable

/** Code features; their text streams on `code/messageChunk`. */
@JsonSegment("code")
interface ConnectableCodeService : Connectable {
    @JsonRequest
    fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse>

    @JsonRequest
    fun rewrite(params: CodeRewriteParams): CompletableFuture<CodeRewriteResponse>

    @JsonRequest
    fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest
    fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest
    fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest
    fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse>

    fun addLanguageService(language: Language, service: LanguageService)
}

/** The commit message streams on `vcs/messageChunk`. */
@JsonSegment("vcs")
interface ConnectableVcsService : Connectable {
    /**
     * `vcs/generateCommitMessage`.
     */
    @JsonRequest
    fun generateCommitMessage(params: GenerateCommitMessageParams): CompletableFuture<BaseStreamingResponse>
}

/** Dataframe features; their text streams on `data/messageChunk`. */
@JsonSegment("data")
interface ConnectableDataService : Connectable {
    /**
     * Served as `data/explainDataframe` and `data/generateChart`.
     */
    @JsonRequest
    fun explainDataframe(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse>

    @JsonRequest
    fun generateChart(params: DefaultDataframeOnlyParams): CompletableFuture<BaseStreamingResponse>
}

@JsonSegment("models")
interface ModelsHandler {
    /** `models/chat`: the chat models of the gateway. */
    @JsonRequest
    fun chat(): CompletableFuture<List<Model>>
}

/**
 * The method name is given explicitly and no segment applies, so the request is a bare `cancel`.
 */
interface CancellationHandler {
    /** `cancel`: stops the stream that a streaming request started; answers whether one was running. */
    @JsonRequest("cancel")
    fun cancelRequest(params: CancelParams): CompletableFuture<Boolean>
}
