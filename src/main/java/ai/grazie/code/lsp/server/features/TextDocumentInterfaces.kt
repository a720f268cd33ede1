package ai.grazie.code.lsp.server.features

import ai.grazie.client.common.GatewayHTTPException
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.services.LanguageService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment
import org.eclipse.lsp4j.services.TextDocumentService

/** LSP 3.18 inline completion, which this lsp4j version does not have yet. */
data class InlineCompletionParams(val textDocument: TextDocumentIdentifier, val position: Position)

/**
 * As in LSP 3.18, [range] is the text that [insertText] replaces.
 */
data class InlineCompletionItem(val insertText: String, val range: Range)

data class InlineCompletionList(val items: List<InlineCompletionItem>)

/**
 * A request of this server, not of LSP. It is served under the text document segment as
 * TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION.
 */
data class IsAtCompletablePositionParams(val textDocument: TextDocumentIdentifier, val position: Position)

@JsonSegment(TEXT_DOCUMENT_PREFIX)
interface TextDocumentServiceV318 {
    @JsonRequest
    fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>>
}

/**
 * The standard text document requests plus the server's own; inline completion is served on the
 * wire through [TextDocumentServiceV318].
 */
@JsonSegment(TEXT_DOCUMENT_PREFIX)
interface EnrichedTextDocumentService : TextDocumentService {
    fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>>

    @JsonRequest(TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION)
    fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean>

    fun buildSymbolIndex(workspaceFolder: WorkspaceFolder)

    fun addLanguageService(language: Language, service: LanguageService)
}

/** What a language offers for completion; a language without it leaves [LanguageService.completionHandler] unset. */
interface DocumentCompletionHandler {
    /**
     * As in LSP, the answer is either a plain list of items or a [CompletionList].
     */
    fun completion(params: CompletionParams): CompletableFuture<Either<MutableList<CompletionItem>, CompletionList>>

    fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>>

    fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean>
}

interface CodeActionsHandler {
    /** The code action kinds this handler may offer. */
    fun capabilities(): List<String>

    /**
     * [languageService] belongs to the document's language. A handler that needs its syntaxHandler
     * returns an empty list without it.
     */
    fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction>
}

/** Offers the actions of every handler it holds: fixing issues and writing documentation by default. */
class CodeEngineCodeActionsHandler(
    private val handlers: List<CodeActionsHandler> = listOf(FixIssuesCodeActionsHandler(), WriteDocumentationCodeActionsHandler()),
) : CodeActionsHandler {
    /**
     * distinct() lists a kind once even when several handlers offer it.
     */
    override fun capabilities(): List<String> = handlers.flatMap { it.capabilities() }.distinct()

    /**
     * Actions keep handler order; with the defaults, the fix-issues action comes before the
     * documentation action.
     */
    override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> =
        handlers.flatMap { it.codeActions(params, languageService) }
}

/** LSP 3.18 code action tags. */
enum class CodeActionTag(val id: Int) { LLMGenerated(1) }

/** A code action with the LSP 3.18 `tags` field. */
class CodeActionExtended(title: String) : CodeAction(title) {
    /**
     * Holds [CodeActionTag] ids, for example listOf(1) for LLMGenerated.
     */
    var tags: List<Int>? = null
}

/**
 * Where documentation goes: over the existing documentation, or an empty range where new
 * documentation is inserted (then followed by a line break).
 */
data class DocumentationTarget(val symbolName: String?, val existingRange: Range, val isFile: Boolean = false) {
    /**
     * A missing symbol name gives an empty id.
     */
    val id: String get() = symbolName ?: ""
    val rangeToInsertDoc: Range get() = existingRange
    /**
     * True only for an empty range, which is the insertion case. Replacing existing documentation
     * adds no line break.
     */
    val addNewlineAfter: Boolean get() = existingRange.start == existingRange.end
}

/** The client's text of an opened document, or the file's text on disk. */
suspend fun readFileContents(path: java.nio.file.Path): String =
    if (LSPDocumentProvider.doExist(path)) LSPDocumentProvider.textByPath(path) else java.nio.file.Files.readString(path)

suspend fun loadFileContents(path: java.nio.file.Path): String = readFileContents(path)

/**
 * Reads the client's copy of the document; [readFileContents] checks that it exists first.
 */
suspend fun LSPDocumentProvider.textByPath(path: java.nio.file.Path): String = text(document(path))

/** An HTTP answer of the gateway other than 200, with the trace id the gateway gave it. */
class AiBackendHTTPException(status: Int, val traceId: String?) :
    GatewayHTTPException(status, "AI backend" + (traceId?.let { " (trace id $it)" } ?: ""))
