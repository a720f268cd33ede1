/*
 * Checks the server's core protocol handling: initialize capabilities, document sync, the model
 * list, cancellation of streams and the chat management requests. Each test talks to the server
 * through its own LspTestSession. Some tests also read server state directly from
 * CodeEngineWorkspaceService, LSPDocumentProvider and CancellableCoroutineManager. These are
 * reached by type rather than through the session.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.ChatDeleteParams
import ai.grazie.code.lsp.server.features.ChatDuplicateParams
import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatRenameParams
import ai.grazie.code.lsp.server.features.ChatSetOptionParams
import ai.grazie.code.lsp.server.features.ChatSetSystemPromptParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stub.gateway.TestGateway

class LanguageServerTest {
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    /**
     * Returns the InitializeResult so a test can inspect the capabilities; waits at most 20
     * seconds.
     */
    private fun initialize(folder: Path) =
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)

    @Test
    fun `initialize with a workspace folder returns the capabilities`(@TempDir folder: Path) {
        val capabilities = initialize(folder).capabilities

        // Documents are synced incrementally, which the didChange test below relies on.
        assertEquals(TextDocumentSyncKind.Incremental, capabilities.textDocumentSync.left)
        assertEquals(listOf(CodeActionKind.QuickFix, CodeActionKind.RefactorRewrite), capabilities.codeActionProvider.right.codeActionKinds)
        // The experimental part is a free-form object, so it is turned into a Gson tree to read
        // its keys.
        val experimental = com.google.gson.Gson().toJsonTree(capabilities.experimental).asJsonObject
        assertTrue(experimental["vcsService"].asBoolean)
        assertTrue(experimental["chatService"].asBoolean)
        val languages = experimental["jb-language-specific"].asJsonObject
        fun names(key: String) = languages[key].asJsonArray.map { it.asString }
        // All eight languages are listed, while definition and documentation each cover only the
        // subset given.
        assertEquals(listOf("kotlin", "python", "java", "csharp", "c", "cpp", "javascript", "typescript"), names("allLanguages"))
        assertEquals(listOf("kotlin", "python", "java"), names("definition"))
        assertEquals(listOf("csharp", "c", "cpp"), names("documentation"))
        // The workspace folder from initialize is kept on CodeEngineWorkspaceService itself and
        // read here without the session.
        assertEquals(setOf(folder), CodeEngineWorkspaceService.workspaceFoldersAsSetFiles)
    }

    @Test
    fun `didOpen, incremental didChange and didClose keep the document text`(@TempDir folder: Path) {
        val file = folder.resolve("Main.kt")
        val uri = file.toUri().toString()
        val textDocument = session.remote.textDocumentService
        // The document is opened without initialize; this test needs only the text sync.
        textDocument.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, "kotlin", 1, "fun a() = 1\nval x = 2\n")))
        textDocument.didChange(DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, 2), listOf(
            TextDocumentContentChangeEvent(Range(Position(0, 4), Position(0, 5)), "main"),
            TextDocumentContentChangeEvent(Range(Position(1, 8), Position(1, 9)), "40 + 2"),
            TextDocumentContentChangeEvent(Range(Position(2, 0), Position(2, 0)), "// end\n"),
        )))
        session.request("chat/modes", null) // the server handles messages in order, so the edits are applied now

        // text is a suspending call, hence runBlocking; it reads the provider's copy of the
        // document, as the file was never written to disk.
        assertEquals("fun main() = 1\nval x = 40 + 2\n// end\n", runBlocking { LSPDocumentProvider.text(file) })

        textDocument.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
        session.request("chat/modes", null)
        // After the close the provider no longer holds the document.
        assertFalse(LSPDocumentProvider.doExist(file))
    }

    @Test
    fun `the model list comes from the gateway`() {
        val models = session.request("models/chat", null)!!.asJsonArray.map { it.asJsonObject["id"].asString }

        val offered = runBlocking { TestGateway.client().llm().v7().profiles() }.map { it.id.id }
        // The server lists exactly the gateway's profile ids, in the same order.
        assertEquals(offered, models)
    }

    @Test
    fun `a stream is cancelled by its id`() {
        val id = UUID.randomUUID()
        // The coroutine does nothing but wait to be cancelled, so it ends only through the cancel
        // request.
        val stream = CancellableCoroutineManager.launchCancellable(id) { awaitCancellation() }

        // The first cancel finds the stream by its id and reports true.
        assertTrue(session.request("cancel", CancelParams(id.toString()))!!.asBoolean)
        runBlocking { stream.join() }
        assertTrue(stream.isCancelled)
        // A second cancel for the same id reports false.
        assertFalse(session.request("cancel", CancelParams(id.toString()))!!.asBoolean)
    }

    @Test
    fun `chat management requests change and report the chats`() {
        // With null in place of a chat id, setSystemPrompt creates a chat and returns its id.
        val chatId = session.request("chat/setSystemPrompt", ChatSetSystemPromptParams(null, "Answer briefly"))!!.asJsonObject["chatId"].asString
        val history = session.request("chat/getHistory", ChatHistoryParams(chatId))!!.asJsonObject["history"].asJsonArray
        // The new chat's history holds just the system prompt.
        assertEquals(1, history.size())
        assertTrue(history[0].asString.contains("Answer briefly"))

        assertTrue(session.request("chat/rename", ChatRenameParams(chatId, "Notes"))!!.asJsonObject["success"].asBoolean)
        val copy = session.request("chat/duplicate", ChatDuplicateParams(chatId))!!.asJsonObject
        assertTrue(copy["success"].asBoolean)
        val copyId = copy["chatId"].asString
        // The duplicate gets a new id but keeps the name Notes.
        assertNotEquals(chatId, copyId)
        val names = session.request("chat/getAllIdsAndNames", null)!!.asJsonObject["chats"].asJsonObject
        assertEquals(mapOf(chatId to "Notes", copyId to "Notes"), names.entrySet().associate { it.key to it.value.asString })

        // The option is set after duplicating, so only the original chat has it and the copy's
        // options stay empty.
        assertTrue(session.request("chat/setOption", ChatSetOptionParams(chatId, "collectProjectContext", "true"))!!.asJsonObject["success"].asBoolean)
        val chats = session.request("chat/all", null)!!.asJsonArray.map { it.asJsonObject }
        val chat = chats.single { it["id"].asString == chatId }
        assertEquals("true", chat["options"].asJsonObject["collectProjectContext"].asString)
        assertTrue(chats.single { it["id"].asString == copyId }["options"].asJsonObject.isEmpty)
        assertEquals(listOf("Chat", "Edit", "Agent"), session.request("chat/modes", null)!!.asJsonArray.map { it.asString })

        assertTrue(session.request("chat/delete", ChatDeleteParams(chatId))!!.asJsonObject["success"].asBoolean)
        // Deleting the original leaves only the copy.
        assertEquals(setOf(copyId), session.request("chat/getAllIdsAndNames", null)!!.asJsonObject["chats"].asJsonObject.keySet())

        val unknown = session.request("chat/duplicate", ChatDuplicateParams(chatId))!!.asJsonObject
        assertFalse(unknown["success"].asBoolean)
        // Duplicating the deleted chat fails, and chatId is then either absent or JSON null.
        assertTrue(unknown["chatId"] == null || unknown["chatId"].isJsonNull)
    }
}
