package ai.grazie.code.files

import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.PathExistsTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.grazie.code.files.tool.write.WriteFileTool
import ai.grazie.code.files.vfs.filtered.filterByRoot
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolException
import ai.koog.agents.core.tools.ToolResult
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Each tool is called as an agent calls it: JSON arguments in, the model's text out. */
class FileToolsTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var root: Path
    private val fs by lazy { JVMFileSystemProvider.ReadWrite.filterByRoot(root) }

    @BeforeEach
    fun files() {
        root = dir.resolve("project").createDirectories()
        root.resolve("src/main").createDirectories()
        root.resolve("src/main/App.kt").writeText("fun main() {\n    println(\"hello world\")\n}\n")
        root.resolve("src/main/Util.kt").writeText("val greeting = \"hello\"\n")
        root.resolve("README.md").writeText("# Project\n")
        dir.resolve("outside.txt").writeText("secret")
    }

    private fun <A : Tool.Args, R : ToolResult> call(tool: Tool<A, R>, json: Map<String, Any>): String = runBlocking {
        val args = JsonObject(json.mapValues { (_, v) ->
            when (v) {
                is String -> JsonPrimitive(v)
                is List<*> -> JsonArray(v.map { JsonPrimitive(it.toString()) })
                else -> Json.parseToJsonElement(v.toString())
            }
        }).toString()
        tool.execute(tool.decodeArgsFromString(args)).toStringDefault()
    }

    private fun p(relative: String) = root.resolve(relative).toString()

    @Test
    fun `list, read and exists show the tree and the text, and refuse missing or outside paths`() {
        val listing = call(ListFolderTool(fs), mapOf("path" to root.toString(), "depth" to 3))
        assertTrue("App.kt" in listing && "README.md" in listing && "main/" in listing, listing)
        assertThrows<ToolException> { call(ListFolderTool(fs), mapOf("path" to p("missing"))) }

        assertTrue("println(\"hello world\")" in call(ReadFilesTool(fs), mapOf("path" to p("src/main/App.kt"))))
        assertThrows<ToolException> { call(ReadFilesTool(fs), mapOf("path" to dir.resolve("outside.txt").toString())) }

        assertTrue(call(PathExistsTool(fs), mapOf("path" to p("README.md"))).startsWith("Exists"))
        assertTrue("**not**" in call(PathExistsTool(fs), mapOf("path" to dir.resolve("outside.txt").toString())))
    }

    @Test
    fun `glob, token and regex search find files by name and content and refuse bad queries`() {
        val structure = FilterStructureSearchProvider(fs)
        val content = ScanContentSearchProvider(fs)

        val globbed = call(GlobSearchTool(structure, fs), mapOf("glob" to "*.KT", "path" to root.toString()))
        assertTrue("App.kt" in globbed && "Util.kt" in globbed && "README" !in globbed, globbed)

        val tokens = runBlocking {
            TokensSearchTool(content, structure, fs).execute(TokensSearchTool.Args(listOf("HELLO", "println"), root.toString()))
        }
        assertEquals(listOf(p("src/main/App.kt")), tokens.entries.map { it.path })
        assertTrue((tokens.entries.single() as FileSystemEntry.File).content is FileSystemEntry.File.Content.Excerpt)
        assertThrows<ToolException> { call(TokensSearchTool(content, structure, fs), mapOf("tokens" to emptyList<String>(), "path" to root.toString())) }

        val regex = call(RegexSearchTool(content, fs), mapOf("regex" to "hello\\b", "path" to root.toString()))
        assertTrue("App.kt" in regex && "Util.kt" in regex && "Lines 1-" in regex, regex)
        assertThrows<ToolException> { call(RegexSearchTool(content, fs), mapOf("regex" to "(unclosed", "path" to root.toString())) }
    }

    @Test
    fun `create folders, write, move and delete change the disk and refuse what they check`() {
        call(CreateFolderTool(fs), mapOf("path" to p("a/b/c")))
        assertTrue(root.resolve("a/b/c").exists())
        assertThrows<ToolException> { call(CreateFolderTool(fs), mapOf("path" to p("README.md"))) }

        call(WriteFileTool(fs), mapOf("path" to p("a/new/Note.txt"), "content" to "note"))
        assertEquals("note", root.resolve("a/new/Note.txt").readText())
        assertThrows<IllegalArgumentException> { call(WriteFileTool(fs), mapOf("path" to dir.resolve("x.txt").toString(), "content" to "x")) }
        assertFalse(dir.resolve("x.txt").exists())

        call(MoveTool(fs), mapOf("source_path" to p("a/new/Note.txt"), "target_path" to p("a/Note.txt")))
        assertTrue(root.resolve("a/Note.txt").exists() && !root.resolve("a/new/Note.txt").exists())
        assertThrows<ToolException> { call(MoveTool(fs), mapOf("source_path" to p("gone.txt"), "target_path" to p("b.txt"))) }

        assertTrue("Deleted" in call(DeleteTool(fs), mapOf("path" to p("a"))))
        assertFalse(root.resolve("a").exists())
        val refused = assertThrows<ToolException> { call(DeleteTool(fs), mapOf("path" to p("a"))) }
        assertTrue("nothing to delete" in refused.message!!)
    }

    @Test
    fun `edit replaces the first match, falls back to token matching and refuses text it cannot find`() {
        val edit = EditFileTool(fs)
        call(edit, mapOf("path" to p("src/main/App.kt"), "original" to "hello world", "replacement" to "bye"))
        assertEquals("fun main() {\n    println(\"bye\")\n}\n", root.resolve("src/main/App.kt").readText())

        call(edit, mapOf("path" to p("src/main/App.kt"), "original" to "{\n  PRINTLN(\"bye\")\n}", "replacement" to "{ print(1) }"))
        assertEquals("fun main() { print(1) }\n", root.resolve("src/main/App.kt").readText())

        assertThrows<ToolException> { call(edit, mapOf("path" to p("src/main/App.kt"), "original" to "absent", "replacement" to "x")) }
        assertThrows<ToolException> { call(edit, mapOf("path" to p("missing.kt"), "original" to "a", "replacement" to "b")) }
    }
}
