/*
 * Tracks the documents the client opens, edits, saves and closes in LSPDocumentProvider. It routes
 * code actions and completion requests to the LanguageService registered for the language that
 * each file path resolves to. It also keeps a workspace symbol index: buildSymbolIndex fills it
 * per folder, and saves and workspace file events update it on IO coroutines. Definition and
 * document symbol requests read the file text and answer synchronously inside runBlocking. A
 * language's service must be added through addLanguageService before requests for that language
 * arrive, or the lookup throws.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeActionsHandler
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.InlineCompletionItem
import ai.grazie.code.lsp.server.features.InlineCompletionList
import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.readFileContents
import ai.grazie.code.lsp.server.features.toLspRange
import ai.grazie.utils.mpp.LoggerFactory
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Keeps the opened documents in [LSPDocumentProvider] as the client edits them, and answers the
 * text document requests through the language service of each document's language.
 */
class CodeEngineTextDocumentService(private val codeActionsHandler: CodeActionsHandler) : EnrichedTextDocumentService {
    /**
     * Positions are copied field for field between the LSP and document models with no adjustment,
     * so both sides must count lines and columns the same way.
     */
    companion object {
        private val logger = LoggerFactory.create(CodeEngineTextDocumentService::class.qualifiedName!!)

        /**
         * URI.create throws on a malformed string, and Path.of throws for a URI whose scheme has
         * no file system.
         */
        fun resolveAsURItoPath(uri: String): Path = Path.of(URI.create(uri))

        fun toLspPosition(position: DocumentProvider.Position): Position = Position(position.line, position.column)

        fun toDocumentPosition(position: Position): DocumentProvider.Position = DocumentProvider.Position(position.line, position.character)

        fun toDocumentRange(range: Range): DocumentProvider.DocumentRange =
            DocumentProvider.DocumentRange(toDocumentPosition(range.start), toDocumentPosition(range.end))
    }

    /**
     * Keyed by language; adding a service for a language that already has one replaces the earlier
     * service.
     */
    private val languageServices = ConcurrentHashMap<Language, LanguageService>()

    override fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    /** The service of the document's language; a language the server does not support throws. */
    private fun languageService(uri: String): LanguageService {
        // The language is derived from the path alone, never from the text.
        val language = JVMLanguageProvider.language(resolveAsURItoPath(uri))
        // This throws synchronously, so the caller of codeAction, completion and the other routed
        // requests gets the exception itself rather than a failed future.
        return languageServices[language] ?: throw UnsupportedOperationException("Unsupported language ${language.name} of $uri")
    }

    override fun didOpen(params: DidOpenTextDocumentParams) {
        // Stores the full text the client sent; later didChange and didSave calls edit this stored
        // text.
        LSPDocumentProvider.openDocument(resolveAsURItoPath(params.textDocument.uri), params.textDocument.text)
    }

    /** A change with a range replaces that range (incremental sync); one without replaces the whole text. */
    override fun didChange(params: DidChangeTextDocumentParams) {
        val path = resolveAsURItoPath(params.textDocument.uri)
        // setText suspends; runBlocking waits for every edit, so the method returns only once the
        // stored text is updated.
        runBlocking {
            params.contentChanges.forEach { change ->
                LSPDocumentProvider.Edit.setText(path, change.text, change.range?.let(::toDocumentRange))
            }
        }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        LSPDocumentProvider.closeDocument(resolveAsURItoPath(params.textDocument.uri))
    }

    /** A save that carries the text makes it the document's text; the saved file is indexed anew. */
    override fun didSave(params: DidSaveTextDocumentParams) {
        val path = resolveAsURItoPath(params.textDocument.uri)
        // A save without text leaves the stored text untouched.
        params.text?.let { text -> runBlocking { LSPDocumentProvider.Edit.setText(path, text, null) } }
        // The index update runs on an IO coroutine, so the save returns before the index sees the
        // file.
        GlobalScope.launch(Dispatchers.IO) { symbolIndex.fileUpdated(path) }
    }

    override fun codeAction(params: CodeActionParams): CompletableFuture<MutableList<Either<Command, CodeAction>>> {
        val service = languageService(params.textDocument.uri)
        // Every action is sent as a CodeAction, never as a bare Command.
        val actions = codeActionsHandler.codeActions(params, service).map { Either.forRight<Command, CodeAction>(it) }
        // Actions are computed on the calling thread, so the future is already complete when
        // returned.
        return CompletableFuture.completedFuture(actions.toMutableList())
    }

    /**
     * Completion, inlineCompletion and isAtCompletablePosition each look up the service first, so
     * an unregistered language throws before any handler runs.
     */
    override fun completion(position: CompletionParams): CompletableFuture<Either<MutableList<CompletionItem>, CompletionList>> =
        languageService(position.textDocument.uri).completionHandler.completion(position)

    override fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        languageService(params.textDocument.uri).completionHandler.inlineCompletion(params)

    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> =
        languageService(params.textDocument.uri).completionHandler.isAtCompletablePosition(params)

    /** Definitions of the workspace by name, built in the background and kept up to date with the client's file events. */
    private val symbolIndex = MutableSymbolIndex(
        LanguageService.supportSymbolCollectors, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read, JVMLanguageProvider,
        JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
    )

    /**
     * Subscribes to workspace file events once per instance. Deletions remove the file from the
     * index, and every other change type re-reads it.
     */
    init {
        CodeEngineWorkspaceService.onFileEvent { event ->
            val path = resolveAsURItoPath(event.uri)
            // Each event gets its own IO coroutine, so updates may finish in a different order
            // from the events.
            GlobalScope.launch(Dispatchers.IO) {
                if (event.type == FileChangeType.Deleted) symbolIndex.fileDeleted(path) else symbolIndex.fileUpdated(path)
            }
        }
    }

    override fun buildSymbolIndex(workspaceFolder: WorkspaceFolder) {
        val folder = resolveAsURItoPath(workspaceFolder.uri)
        // Returns at once and builds on an IO coroutine, so a definition lookup made before the
        // build ends searches an incomplete index.
        GlobalScope.launch(Dispatchers.IO) {
            logger.withTimer({ "Building the symbol index of $folder" }) { symbolIndex.build(folder) }
        }
    }

    /**
     * The location spans the identifier that starts at offset, read from the file at path. For
     * example, offset 4 in "fun foo()" gives the range 4 to 7, covering "foo".
     */
    private suspend fun location(path: Path, offset: Int): Location {
        val text = readFileContents(path)
        // An offset at the end of the text, or on a non-identifier character, gives an empty
        // range.
        val end = generateSequence(offset) { it + 1 }.first { it >= text.length || !Character.isJavaIdentifierPart(text[it]) }
        return Location(path.toUri().toString(), TextRange(offset, end).toLspRange(text))
    }

    /**
     * The definition in the same file when a local resolve provider finds it, else the
     * definitions of the name at the position anywhere in the workspace index.
     */
    override fun definition(params: DefinitionParams): CompletableFuture<Either<MutableList<out Location>, MutableList<out LocationLink>>> = runBlocking {
        val path = resolveAsURItoPath(params.textDocument.uri)
        val text = readFileContents(path)
        // Converts the LSP line and character into a character offset in the text just read.
        val offset = Documents.toOffset(toDocumentPosition(params.position), text)
        // Providers are asked in order; the first one that returns a position wins, and later ones
        // are not asked.
        val local = LanguageService.supportedLocalResolveProviders.firstNotNullOfOrNull { it.resolve(path, offset) }
        val positions = if (local != null) listOf(local) else {
            // Walks left to the identifier's first character and right to just past its last. For
            // example, caret 5 in "val fooBar" gives start 4 and end 10, the name "fooBar". A
            // caret right after the name still finds it, because the walk checks text[it - 1].
            val start = generateSequence(offset) { it - 1 }.first { it <= 0 || !Character.isJavaIdentifierPart(text[it - 1]) }
            val end = generateSequence(offset) { it + 1 }.first { it >= text.length || !Character.isJavaIdentifierPart(text[it]) }
            // A caret on no identifier gives start equal to end, so nothing is looked up and the
            // answer is empty.
            if (start < end) symbolIndex.find(text.substring(start, end)) else emptyList()
        }
        // Each target file is read again to turn its offset into a range.
        val locations = positions.map { location(it.path as Path, it.offset) }
        // The answer is always a list of plain Locations, never LocationLinks, in an already
        // completed future.
        CompletableFuture.completedFuture(Either.forLeft<MutableList<out Location>, MutableList<out LocationLink>>(locations.toMutableList()))
    }

    /** The classes, objects and functions of the document, each with its whole range and its name's range. */
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<MutableList<Either<SymbolInformation, DocumentSymbol>>> = runBlocking {
        val path = resolveAsURItoPath(params.textDocument.uri)
        val text = readFileContents(path)
        // Only the collectors for this file's language run, and their symbols are concatenated in
        // collector order.
        val language = JVMLanguageProvider.language(path)
        val symbols = LanguageService.supportSymbolCollectors.filter { it.language == language }.flatMap { it.collectSymbols(path, text) }
        // A type other than CLASS, OBJECT or METHOD, including an unknown one, becomes Function.
        val result = symbols.map { symbol ->
            val kind = when (symbol.type) {
                "CLASS" -> SymbolKind.Class
                "OBJECT" -> SymbolKind.Object
                "METHOD" -> SymbolKind.Method
                else -> SymbolKind.Function
            }
            // The range covers the whole declaration from offset to endOffset. The selection
            // covers only the name: from nameOffset for name.length characters.
            val range = TextRange(symbol.offset, symbol.endOffset).toLspRange(text)
            val selection = TextRange(symbol.nameOffset, symbol.nameOffset + symbol.name.length).toLspRange(text)
            // No children are set, so all symbols come back flat with no nesting.
            Either.forRight<SymbolInformation, DocumentSymbol>(DocumentSymbol(symbol.name, kind, range, selection))
        }
        CompletableFuture.completedFuture(result.toMutableList())
    }
}
