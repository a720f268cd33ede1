/*
 * Checks go-to-definition within one file and across the workspace index, and the document symbols
 * of an opened Kotlin file. Shapes.kt is written before initialize so the index can find Circle;
 * Main.kt is written and opened afterwards. The local function definition reduces each result to a
 * file name and line * 1000 + column of its start.
 */
package ai.grazie.code.lsp.server

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefinitionTest {
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    @Test
    fun `definitions resolve in the file and through the workspace index, and symbols list the file's declarations`(@TempDir folder: Path) {
        Files.writeString(folder.resolve("Shapes.kt"), "class Circle(val r: Double)\n")
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        val main = folder.resolve("Main.kt")
        val text = "fun area(c: Circle): Double {\n    val half = c.r / 2\n    return half * half\n}\n"
        Files.writeString(main, text)
        val uri = main.toUri().toString()
        val textDocument = session.remote.textDocumentService
        textDocument.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, "kotlin", 1, text)))

        fun definition(line: Int, character: Int) =
            textDocument.definition(DefinitionParams(TextDocumentIdentifier(uri), Position(line, character))).get(20, TimeUnit.SECONDS).left
                .map { it.uri.substringAfterLast('/') to it.range.start.line * 1000 + it.range.start.character }

        assertEquals(listOf("Main.kt" to 1008), definition(2, 12))
        // The index is built in the background after initialize.
        val deadline = System.currentTimeMillis() + 10_000
        while (definition(0, 13).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("Shapes.kt" to 6), definition(0, 13))

        val symbols = textDocument.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(uri))).get(20, TimeUnit.SECONDS).map { it.right }
        assertEquals(listOf("area" to SymbolKind.Function), symbols.map { it.name to it.kind })
        // The selection range starts at the name area, column 4, not at fun.
        assertEquals(Position(0, 4), symbols[0].selectionRange.start)
    }
}
