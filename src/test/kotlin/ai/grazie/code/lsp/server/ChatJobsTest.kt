/*
 * Drives the language server through an LSP test session to check chat features beyond a plain
 * reply: agent-gathered context, automatic titles and the functions the model calls. Each test
 * first initializes the server on a temporary workspace folder. It then sends chat/sendMessage
 * through chat, which gathers the streamed chunks until the final one. Finally it inspects the
 * text and the requests and notifications the test client recorded in its queues.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.ChatSendMessageParams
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

/** Chat jobs beyond the plain message: context from agents, the title, the LLM functions. */
class ChatJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own session, which close ends
     * afterwards.
     */
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    /**
     * Registers folder as the single workspace folder and waits up to 20 seconds for the answer;
     * every test calls it before its chat request.
     */
    private fun initialize(folder: Path) {
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
    }

    /** Sends [params] and returns the chat id and the streamed answer. */
    private fun chat(params: ChatSendMessageParams): Pair<String, String> {
        // The response carries the request id and the chat id; the text itself arrives as separate
        // chunk notifications.
        val answer = session.request("chat/sendMessage", params)!!.asJsonObject
        val text = StringBuilder()
        while (true) {
            // Waits up to 60 seconds per chunk; on a timeout poll returns null and the !! fails
            // the test.
            val chunk = session.client.chatChunks.poll(60, TimeUnit.SECONDS)!!
            // Every chunk must carry this request's id, so a chunk from another stream is caught.
            assertEquals(answer["id"].asString, chunk["id"].asString)
            text.append(chunk["chunk"].asString)
            if (chunk["isFinal"].asBoolean) return answer["chatId"].asString to text.toString()
        }
    }

    @Test
    fun `the explore and project context agents put what they found into the chat's prompt`(@TempDir dir: Path) {
        // Resolves symbolic links in the temporary path so the server is given the folder's real
        // path.
        val folder = dir.toRealPath()
        Files.writeString(folder.resolve("README.md"), "# Zephyr\nZephyr tracks comets.\n")
        Files.writeString(folder.resolve("build.gradle.kts"), "plugins { kotlin(\"jvm\") }\n")
        initialize(folder)

        // Both context options are on, so the explore agent and the project context agent both
        // contribute to the answer.
        val (chatId, text) = chat(ChatSendMessageParams("What does this project do?", null, collectProjectContext = true, collectExplorationResults = true))

        // The explore agent listed the folder and read the README and the build file; its summary
        // comes first, then the project context agent's answer to the question.
        val explored = text.indexOf("\nContext: ")
        assertTrue(explored > 0, text)
        assertTrue(text.indexOf("- README.md\n- build.gradle.kts", explored) > 0, text)
        assertTrue(text.indexOf("Zephyr tracks comets.", explored) > 0, text)
        assertTrue(text.indexOf("plugins { kotlin(\"jvm\") }", explored) > 0, text)
        // Searching from explored + 1 requires a second Context block after the first one.
        assertTrue(text.indexOf("\nContext: Here is project information:\n", explored + 1) > 0, text)
        val chat = session.request("chat/all", null)!!.asJsonArray.map { it.asJsonObject }.single { it["id"].asString == chatId }
        // The chat keeps exactly the two options this message set, stored as string values.
        assertEquals(mapOf("collectExplorationResults" to "true", "collectProjectContext" to "true"), chat["options"].asJsonObject.entrySet().associate { it.key to it.value.asString })
    }

    @Test
    fun `a new chat gets a title from its first words, sent to the client`(@TempDir folder: Path) {
        initialize(folder)
        val (chatId, _) = chat(ChatSendMessageParams("please rename the parser module to lexer", null))

        val title = session.client.titles.poll(20, TimeUnit.SECONDS)!!
        assertEquals(chatId, title["chatId"].asString)
        // The title keeps the first five of the message's seven words, with the first letter
        // capitalized.
        assertEquals("Please rename the parser module", title["title"].asString)
        val names = session.request("chat/getAllIdsAndNames", null)!!.asJsonObject["chats"].asJsonObject
        assertEquals("Please rename the parser module", names[chatId].asString)
    }

    @Test
    fun `the model's function calls get the opened documents' data and the client's answers`(@TempDir folder: Path) {
        initialize(folder)
        val file = folder.resolve("Shapes.kt")
        val source = "class Circle(val r: Double) {\n    fun area() = 3.14 * r * r\n}\n\nfun main() = println(Circle(1.0).area())\n"
        // Shapes.kt is never written to disk, so its text exists only as the opened document.
        session.remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.toUri().toString(), "kotlin", 1, source)))

        // Six calls, so the notification count checked at the end is 2 * 6 + 1 = 13.
        val calls = listOf(
            "get_object {\"entityName\": \"Circle\", \"entityType\": \"class\"}",
            "get_object {\"entityName\": \"Unreadable\", \"entityType\": \"class\"}",
            "get_current_code {}",
            "get_opened_files {}",
            "find_references {\"fileUri\": \"${file.toUri()}\", \"snippet\": \"fun area()\", \"targetSymbol\": \"area\"}",
            "open_browser {}",
        )
        // Each line is CALL, a function name and its JSON arguments; the streamed text is expected
        // to hold one name: result line for each.
        val (_, text) = chat(ChatSendMessageParams("Explain\n" + calls.joinToString("\n") { "CALL $it" }, null))

        // get_object: the client knows no such object, so the server cuts it from the opened document.
        assertTrue(text.contains("get_object: class Circle(val r: Double) {\n    fun area() = 3.14 * r * r\n}\nget_object: Entity 'Unreadable' of type 'class' not found\nget_current_code"), text)
        val asked = generateSequence { session.client.clientCalls.poll() }.toList()
        // Each call reaches the client once: getObject for each get_object, getCurrentCode for
        // get_current_code, and the generic callFunction for the other three, open_browser
        // included.
        assertEquals(listOf("getObject", "getObject", "getCurrentCode", "callFunction", "callFunction", "callFunction"), asked.map { it.first })
        // The get_current_code answer must name the same uuid that the first getObject request
        // carried.
        val uuid = asked.first().second["uuid"].asString
        assertTrue(text.contains("get_current_code: // current code of $uuid\n"), text)
        assertTrue(text.contains("get_opened_files: client ran get_opened_files with {}\n"), text)
        assertTrue(text.contains("find_references: client ran find_references with {\"fileUri\": \"${file.toUri()}\", \"snippet\""), text)
        // A function the client refuses is answered to the model as unsupported.
        assertTrue(text.endsWith("\nopen_browser: Unsupported function call open_browser"), text)
        // Each function tells the client it started and what it found; get_object's collectors tell it once more.
        assertEquals(2 * calls.size + 1, session.client.messages.count { it == "progress chat/LLMFunctionNotification" })
    }
}
