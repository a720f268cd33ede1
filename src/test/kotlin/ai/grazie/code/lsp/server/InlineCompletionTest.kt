/*
 * Checks inline completion and the completable-position query on a Kotlin file whose third line
 * ends in the unfinished call println(coun. complete initializes the server, then writes and opens
 * the file. It then requests textDocument/inlineCompletion and reduces each item to its insert
 * text and the start column of its range.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InlineCompletionTest {
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    private fun complete(folder: Path, file: Path, text: String, position: Position): List<Pair<String, Int>> {
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        // Creates the parent folders first, since the file lies in a subfolder such as src or
        // build.
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
        val uri = file.toUri().toString()
        session.remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, "kotlin", 1, text)))
        val answer = session.request("textDocument/inlineCompletion", InlineCompletionParams(TextDocumentIdentifier(uri), position))!!
        return answer.asJsonObject["items"].asJsonArray.map {
            val item = it.asJsonObject
            item["insertText"].asString to item["range"].asJsonObject["start"].asJsonObject["character"].asInt
        }
    }

    private val code = "fun main() {\n    val counter = 1\n    println(coun\n}\n"

    @Test
    fun `inline completion inserts the model's answer fitted to the line`(@TempDir folder: Path) {
        val items = complete(folder, folder.resolve("src/Main.kt"), code, Position(2, 16))

        // The single item finishes the name and closes the call, with its range starting at the
        // caret column.
        assertEquals(listOf("ter)" to 16), items)
        val uri = folder.resolve("src/Main.kt").toUri().toString()
        fun completable(line: Int, character: Int) = session.request(
            "textDocument/isAtCompletablePosition", IsAtCompletablePositionParams(TextDocumentIdentifier(uri), Position(line, character)),
        )!!.asBoolean
        assertTrue(completable(2, 16))
        assertFalse(completable(1, 10))
    }

    @Test
    fun `files in ignored folders get no completion`(@TempDir folder: Path) {
        // The same file and caret under build get no items at all.
        assertEquals(emptyList<Pair<String, Int>>(), complete(folder, folder.resolve("build/Main.kt"), code, Position(2, 16)))
    }
}
