/*
 * Checks the chat path end to end: a message that makes the model call an LLM function, a request
 * carrying only its required fields, and Agent mode, where the coding agent edits files and runs
 * shell commands. Each test initializes the server on a temporary folder and sends
 * chat/sendMessage. It then reads chunk notifications with the returned id until one is marked
 * final. After that it inspects the text, the stored history, the last chunk's update or the
 * client's diff queue.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.ChatHistoryParams
import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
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
        // The file is only opened, never written, so the text get_file returns can only come from
        // the opened document.
        session.remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.toUri().toString(), "kotlin", 1, "class Greeter(val name: String)\n")))

        // The CALL line asks get_file for the bare name Greeter, with no path or extension.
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
        // Each entry is a string starting with its message type; substringBefore('(') keeps only
        // that type, so the order user, function call, function response, assistant is compared.
        assertEquals(listOf("TasksChatUserMessage", "TasksChatFunctionCallMessage", "TasksChatFunctionResponseMessage", "TasksChatAssistantMessage"), history.map { it.substringBefore('(') })
    }

    @Test
    fun `a message with only its text and chat id is answered with the declared defaults`(@TempDir folder: Path) {
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        // Raw JSON with only message and a null chatId, so every other field must be filled in by
        // the server; the test passes once a final chunk with the request id arrives.
        val params = JsonParser.parseString("""{"message": "How big is a circle?", "chatId": null}""")
        val id = session.request("chat/sendMessage", params)!!.asJsonObject["id"].asString
        var last: JsonObject
        do {
            last = session.client.chatChunks.poll(20, TimeUnit.SECONDS)!!
            assertEquals(id, last["id"].asString)
        } while (!last["isFinal"].asBoolean)
    }

    @Test
    fun `in Agent mode the coding agent edits files, streams its states and sends the diff`(@TempDir folder: Path) {
        // The real path is used so the edited file's path and its URI in the diff match what the
        // server reports.
        val root = folder.toRealPath()
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(root.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        val file = root.resolve("hello.txt")
        // An empty original makes edit_file write the replacement as the whole content of
        // hello.txt, which does not exist beforehand.
        val call = "CALL edit_file {\"path\": \"$file\", \"original\": \"\", \"replacement\": \"Hello\\n\"}"
        // the client permits the command, which reaches the shell with its quotes
        val run = "CALL run_in_shell {\"command\": \"echo \\\"a  b\\\"\", \"working_dir\": \"$root\"}"

        val id = session.request("chat/sendMessage", ChatSendMessageParams("Write the greeting\n$call\n$run", null, chatMode = ChatMode.Agent))!!.asJsonObject["id"].asString
        var last: JsonObject
        do {
            last = session.client.chatChunks.poll(20, TimeUnit.SECONDS)!!
            assertEquals(id, last["id"].asString)
        } while (!last["isFinal"].asBoolean)

        // The final chunk's update is the agent's tool tree: a root named wrench whose result
        // begins with Results:, with one child per tool run.
        val update = last["update"].asJsonObject
        assertEquals("wrench", update["name"].asString)
        assertTrue(update["result"].asString.startsWith("Results:"), update.toString())
        val children = update["children"].asJsonArray.map { it.asJsonObject }
        // list_folder comes first although the message did not ask for it, then the two requested
        // calls in order.
        assertEquals(listOf("list_folder", "edit_file", "run_in_shell"), children.map { it["name"].asString }, update.toString())
        // The two spaces survive, so the quoted text reached echo as a single argument.
        assertTrue(children.last()["result"].asString.contains("a  b\n"), update.toString())
        assertEquals("Hello\n", Files.readString(file))
        val diff = session.client.diffs.poll(20, TimeUnit.SECONDS)!!
        // Exactly one file changed, and its URI and new content are those of the edited file.
        val change = diff["affectedFiles"].asJsonArray.map { it.asJsonObject }.also { assertEquals(1, it.size, diff.toString()) }.single()
        assertEquals(file.toUri().toString(), change["pathAfterURI"].asString)
        assertEquals("Hello\n", change["contentAfter"].asString)
    }
}
