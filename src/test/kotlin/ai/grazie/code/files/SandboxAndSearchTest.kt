/*
 * Exercises the ignore-file sandbox and the content searches on a temporary directory. The sandbox
 * wraps a read-write file system and applies .gitignore and .aiignore rules below a root: ignored
 * entries vanish from listings and lookups, and reads or writes outside the root throw. The
 * searches scan files under a directory through a traversal filter and report each match as a
 * range of zero-based line and column positions, overlapping matches included.
 */
package ai.grazie.code.files

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.DocumentProvider.DocumentRange
import ai.grazie.code.files.model.DocumentProvider.Position
import ai.grazie.code.files.model.search.content.scan.PlainContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.RegexContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.text
import ai.grazie.code.files.sandbox.standard.FileSystemIgnoreSandbox
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SandboxAndSearchTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates any parent folders, writes the text and returns the file's path.
     */
    private fun write(relative: String, text: String = "x") = dir.resolve(relative).also {
        it.parent.createDirectories()
        it.writeText(text)
    }

    @Test
    fun `the ignore sandbox hides what the ignore files list and refuses paths outside its root`() = runBlocking {
        val root = dir.resolve("repo")
        // A leading '#' marks a comment. "build/" matches a build folder at any depth, "*.log"
        // matches everywhere, "/secret.txt" only at the root, and "sub/gen" only that path.
        val gitignore = write("repo/.gitignore", "# comment\nbuild/\n*.log\n/secret.txt\nsub/gen\n")
        val aiignore = write("repo/.aiignore", "private\n")
        listOf("repo/src/A.kt", "repo/build/out.bin", "repo/sub/build/x", "repo/app.log", "repo/sub/app.log",
            "repo/secret.txt", "repo/sub/secret.txt", "repo/sub/gen/G.kt", "repo/private/p.txt", "repo/.git/HEAD",
            "outside.txt").forEach { write(it) }

        // Both ignore files are applied together, so "private" is hidden along with the .gitignore
        // patterns.
        val fs = FileSystemIgnoreSandbox.sandbox(root, listOf(gitignore, aiignore), JVMFileSystemProvider.ReadWrite)
        // Hidden at the root: build, app.log, secret.txt, private, .git and .aiignore.
        assertEquals(listOf(".gitignore", "src", "sub"), fs.list(root).map { it.fileName.toString() })
        // Under sub, build, app.log and gen are hidden, but secret.txt stays because "/secret.txt"
        // is anchored to the root.
        assertEquals(listOf("secret.txt"), fs.list(root.resolve("sub")).map { it.fileName.toString() })

        // An ignored file has no metadata and does not exist, even though it is on disk.
        assertNull(fs.metadata(root.resolve("build/out.bin")))
        assertFalse(fs.exists(root.resolve("app.log")))
        // Reading an ignored file throws rather than returning null, just as reads and writes
        // outside the root do.
        assertThrows<IllegalArgumentException> { fs.read(root.resolve("private/p.txt")) }
        assertThrows<IllegalArgumentException> { fs.read(dir.resolve("outside.txt")) }
        assertThrows<IllegalArgumentException> { fs.write(dir.resolve("new.txt"), byteArrayOf(1)) }
        assertEquals("x", fs.text(root.resolve("src/A.kt")))
        // The root has no parent inside the sandbox.
        assertNull(fs.parent(root))
    }

    @Test
    fun `plain and regex content search find overlapping matches with their line positions`() = runBlocking {
        write("a/one.txt", "xaaa\naa")
        write("a/b/two.txt", "nothing here")
        val select = JVMFileSystemProvider.ReadOnly
        fun range(l1: Int, c1: Int, l2: Int, c2: Int) = DocumentRange(Position(l1, c1), Position(l2, c2))

        val plain = PlainContentSearchProvider(select).search("aa", dir, TraversalFilter.Any()).toList()
        assertEquals(listOf(dir.resolve("a/one.txt")), plain.map { it.file })
        assertEquals(listOf(range(0, 1, 0, 3), range(0, 2, 0, 4), range(1, 0, 1, 2)), plain.single().matches)

        val regex = RegexContentSearchProvider(ScanContentSearchProvider(select))
        val overlapping = regex.search(Regex("a(?=a)"), dir, TraversalFilter.Any()).toList().single().matches
        assertEquals(listOf(range(0, 1, 0, 2), range(0, 2, 0, 3), range(1, 0, 1, 1)), overlapping)
        // a failure of the collector ends the search instead of being taken for a read failure
        assertThrows<IllegalStateException> { runBlocking { regex.search(Regex("a"), dir, TraversalFilter.Any()).collect { error("stop") } } }
        // The filter rejects the folder named b, so two.txt, the only file ending in "here", is
        // never scanned and the result is empty.
        assertTrue(regex.search(Regex("here$"), dir, TraversalFilter { p, s -> s.name(p) != "b" }).toList().isEmpty())
    }
}
