package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatMessageTest {
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    @Test
    fun `a chat message streams the answer after the LLM function the model called`(@TempDir folder: Path) {
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        val file = folder.resolve("Greeter.kt")
        session.remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.toUri().toString(), "kotlin", 1, "class Greeter(val name: String)\n")))

        val answer = session.request("chat/sendMessage", ChatSendMessageParams("Look at it\nCALL get_file {\"filename\": \"Greeter\"}", null))!!.asJsonObject
        val id = answer["id"].asString
        val text = StringBuilder()
        while (true) {
            val chunk = session.client.chatChunks.poll(20, TimeUnit.SECONDS)!!
            assertEquals(id, chunk["id"].asString)
            text.append(chunk["chunk"].asString)
            if (chunk["isFinal"].asBoolean) break
        }

        assertTrue(text.contains("get_file: class Greeter(val name: String)"), text.toString())
        val chatId = answer["chatId"].asString
        // The answer is stored once the stream has ended.
        val deadline = System.currentTimeMillis() + 10_000
        var history: List<String>
        do {
            history = session.request("chat/getHistory", ChatHistoryParams(chatId))!!.asJsonObject["history"].asJsonArray.map { it.asString }
            if (history.size >= 4) break
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline)
        assertEquals(listOf("TasksChatUserMessage", "TasksChatFunctionCallMessage", "TasksChatFunctionResponseMessage", "TasksChatAssistantMessage"), history.map { it.substringBefore('(') })
    }
}
