/*
 * Exercises the server's streamed code features: rewrite, explain, document, generate, convert,
 * commit messages and dataframe explanations. It also covers the AI code actions and the indent
 * trimming of streamed code. Most tests go through open, then send a request whose answer holds an
 * id. session.client.streamText gathers the text streamed for that id under the given method
 * prefix.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.DefaultDataframeOnlyParams
import ai.grazie.code.lsp.server.features.GenerateCommitMessageParams
import ai.grazie.code.lsp.server.services.trimStartingIndentFlow
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The code, vcs and data features streamed to the client, and the AI code actions. */
class CodeFeaturesTest {
    private val session = LspTestSession()

    @AfterEach
    fun close() = session.close()

    /**
     * Initializes the server, writes the text to disk and opens it with an empty language id, so
     * kotlin and cpp in the answers are found from the file itself.
     */
    private fun open(folder: Path, name: String, text: String): String {
        session.remote.initialize(InitializeParams().apply {
            workspaceFolders = listOf(WorkspaceFolder(folder.toUri().toString(), "project"))
        }).get(20, TimeUnit.SECONDS)
        val file = folder.resolve(name)
        Files.writeString(file, text)
        session.remote.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.toUri().toString(), "", 1, text)))
        return file.toUri().toString()
    }

    @Test
    fun `rewrite and explain stream their answers for the selection`(@TempDir folder: Path) {
        val uri = open(folder, "Main.kt", "fun main() {\n    val total = 1\n}\n")
        val selection = Range(Position(1, 4), Position(1, 17))

        val rewrite = session.request("code/rewrite", CodeRewriteParams(uri, selection, "rename total to sum"))!!.asJsonObject
        assertEquals(1, rewrite["range"].asJsonObject["start"].asJsonObject["line"].asInt)
        // The instruction comes back as a comment above the selected text.
        assertEquals("// rename total to sum\nval total = 1", session.client.streamText("code", rewrite["id"].asString))

        val explain = session.request("code/explain", CodeExplainParams(uri, selection))!!.asJsonObject
        assertEquals("This kotlin code of 1 lines uses total.", session.client.streamText("code", explain["id"].asString))
    }

    @Test
    fun `documentation streams for the C++ function at the caret`(@TempDir folder: Path) {
        val uri = open(folder, "sum.cpp", "int sum(int a, int b) {\n  return a + b;\n}\n")

        // An empty range at column 5 puts the caret inside the name sum.
        val answer = session.request("code/document", CodeDocumentParams(uri, Range(Position(0, 5), Position(0, 5))))!!.asJsonObject
        assertEquals(0, answer["newSelectedRange"].asJsonObject["start"].asJsonObject["line"].asInt)
        assertEquals("/**\n * sum: 1 lines of cpp.\n */\n", session.client.streamText("code", answer["elementId"].asString))
    }

    @Test
    fun `code actions offer fixing the diagnostics and documenting the function, and the fix rewrites the code`(@TempDir folder: Path) {
        val uri = open(folder, "sum.cpp", "int sum(int a, int b) {\n  return a + b\n}\n")
        val params = CodeActionParams(
            TextDocumentIdentifier(uri), Range(Position(0, 5), Position(0, 6)),
            CodeActionContext(listOf(Diagnostic(Range(Position(1, 14), Position(1, 14)), "expected ';'"))),
        )

        val actions = session.remote.textDocumentService.codeAction(params).get(20, TimeUnit.SECONDS).map { it.right }
        // One action per kind, in the same order as the kinds the initialize capabilities declare:
        // the quick fix, then the documentation rewrite.
        assertEquals(listOf(CodeActionKind.QuickFix, CodeActionKind.RefactorRewrite), actions.map { it.kind })
        assertEquals(listOf("jetbrains.ai.fixIssue", "jetbrains.ai.documentCode"), actions.map { it.command.command })
        // The fix command's first argument carries the diagnostic messages.
        assertTrue(actions[0].command.arguments[0].toString().contains("expected ';'"))

        // The client runs the fix as a rewrite of the command's range with the issues as instructions.
        val (issues, range) = actions[0].command.arguments.map { it as JsonElement }
        // The rewrite gets the command's range and uses the issue text as its instruction.
        val fix = session.request("code/rewrite", CodeRewriteParams(uri, Gson().fromJson(range, Range::class.java), issues.asString))!!.asJsonObject
        assertEquals(Range(Position(0, 0), Position(2, 1)), Gson().fromJson(fix["range"], Range::class.java))
        assertEquals("// expected ';'\nint sum(int a, int b) {\n  return a + b\n}", session.client.streamText("code", fix["id"].asString))
    }

    @Test
    fun `generated code and a converted snippet stream on the code method`(@TempDir folder: Path) {
        val uri = open(folder, "Main.kt", "fun main() {\n    val total = 1\n}\n")

        val generate = session.request("code/generate", CodeGenerateParams(uri, Range(Position(2, 0), Position(2, 0)), "print the total"))!!.asJsonObject
        assertEquals("// print the total\n// after: val total = 1", session.client.streamText("code", generate["id"].asString))

        // No document is involved; the snippet and both language names travel in the request.
        val convert = session.request("code/convertSnippet", CodeConvertSnippetParams("val x = 1", "kotlin", "python"))!!.asJsonObject
        assertEquals("# converted from kotlin\nval x = 1", session.client.streamText("code", convert["id"].asString))
    }

    @Test
    fun `streamed code loses its first line's indent on every line and keeps its blank lines`() = runBlocking {
        // The first line's four-space indent is removed from every line, so b() keeps four of its
        // eight spaces, and the blank line inside the second chunk stays.
        val chunks = flowOf("    if (a) {", "\n\n        b()", "\n    }")
        // trimStartingIndentFlow runs inside a flow builder, so the pieces it emits are collected
        // and joined for the comparison.
        assertEquals("if (a) {\n\n    b()\n}", flow { trimStartingIndentFlow(chunks) }.toList().joinToString(""))
    }

    @Test
    fun `commit message and dataframe explanation stream from their tasks`(@TempDir folder: Path) {
        // Passes a user name and e-mail on the command line so commit works without any git
        // configuration, and fails the test on a nonzero exit.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args).directory(folder.toFile()).start().waitFor())
        git("init", "-q")
        Files.writeString(folder.resolve("Notes.md"), "one\n")
        git("add", ".")
        git("commit", "-q", "-m", "first")
        // After the commit Notes.md is changed but not committed, leaving one modified file to
        // describe.
        Files.writeString(folder.resolve("Notes.md"), "two\n")

        // No initialize is sent here; the repository is given by the folder URI in the request.
        val commit = session.request("vcs/generateCommitMessage", GenerateCommitMessageParams(folder.toUri().toString()))!!.asJsonObject
        assertEquals("Update Notes.md", session.client.streamText("vcs", commit["id"].asString))

        val data = session.request("data/explainDataframe", DefaultDataframeOnlyParams("city, population\nOslo, 700000"))!!.asJsonObject
        // The text has two lines, a header and one row; the answer counts them and quotes the
        // first.
        assertEquals("The dataframe is described in 2 lines; it starts with: city, population", session.client.streamText("data", data["id"].asString))
    }
}
