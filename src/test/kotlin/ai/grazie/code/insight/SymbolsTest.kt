/*
 * Parses Kotlin, Java and Python files written to a temporary folder, using one syntax-node
 * provider that maps each language to a parser factory. Three features are checked on those trees.
 * Symbol collectors list declarations by kind, name and offset. Local resolve providers map a
 * reference offset to its definition's offset in the same file. A mutable symbol index is built
 * over a workspace and kept current through file deletion, update and directory rebuild calls.
 */
package ai.grazie.code.insight

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.features.resolve.MutableSymbolIndex
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText

class SymbolsTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Shared by every collector and resolver in the class. Each language gets a factory that creates
   * its parser.
   */
  private val provider = CachedSyntaxNodeProvider(
    JVMLanguageProvider, JVMDocumentProvider,
    mapOf(Language.kotlin to { KotlinPsiParser() }, Language.java to { JavaPsiParser() }, Language.python to { PythonPsiParser() }),
  )

  /**
   * Writes the file, creating parent folders, and returns its path, so a test can write the same
   * name again with new text.
   */
  private fun file(name: String, text: String): Path = dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

  @Test
  fun `collectors list classes and functions by the symbol types asked`() = runBlocking {
    val kt = file("a.kt", "class Foo { fun bar() {} }\nobject Obj { fun baz() = 1 }\nfun top() {}\n")
    val java = file("A.java", "class A { void m() {} class B {} String s(String n) { return n; } }")
    val py = file("a.py", "class K:\n    def m(self): pass\ndef g(): pass\n")
    // Collects the names from a.kt using a single symbol type.
    suspend fun kotlin(type: KotlinSymbolCollector.SymbolType) =
      KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider, setOf(type)).collectSymbols(kt).map { it.name }
    assertEquals(listOf("Foo"), kotlin(KotlinSymbolCollector.SymbolType.CLASS))
    assertEquals(listOf("Obj"), kotlin(KotlinSymbolCollector.SymbolType.OBJECT))
    // Functions come in source order and include members of both the class and the object as well
    // as the top-level one.
    assertEquals(listOf("bar", "baz", "top"), kotlin(KotlinSymbolCollector.SymbolType.FUNCTION))
    val javaCollector = JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider)
    // The Java collector, given no type set, reports the nested class B and both methods, each
    // tagged with its kind.
    assertEquals(listOf("A" to "CLASS", "m" to "METHOD", "B" to "CLASS", "s" to "METHOD"), javaCollector.collectSymbols(java).map { it.name to it.type })
    val pyFunctions = PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider, setOf(PythonSymbolCollector.SymbolType.FUNCTION))
    // The Python method m is listed as a function along with the top-level g.
    assertEquals(listOf("m", "g"), pyFunctions.collectSymbols(py).map { it.name })
    // a collector leaves files of other languages alone, and the offset is the declaration's start
    assertEquals(emptyList<Any>(), pyFunctions.collectSymbols(kt))
    // "class K" starts the file, so the first symbol's offset is 0, the start of its declaration.
    assertEquals(0, PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider).collectSymbols(py).first().offset)
  }

  @Test
  fun `local resolve takes a reference to its definition, the innermost scope first`() = runBlocking {
    val kt = "class Foo(val x: Int) {\n  fun bar(x: Int): Int { val z = x + 1; return z }\n  fun baz() = x\n}\n"
    val py = "def g(a):\n    b = a\n    return b\n"
    val java = "class A { int f; int m(int p) { int q = p; return q + f; } }"
    // Writes the text to the named file, resolves the nth occurrence of the reference, checks that
    // the definition lies in that same file, and returns its offset, or null if nothing resolves.
    suspend fun <D> CommonLocalResolveProvider<Path, D>.at(name: String, text: String, reference: String, nth: Int = 0): Int? {
      val path = file(name, text)
      // Starts at the first occurrence and keeps searching from one past the previous hit,
      // stopping when indexOf returns -1; elementAt picks the zero-based nth occurrence.
      val offset = generateSequence(text.indexOf(reference)) { text.indexOf(reference, it + 1).takeIf { i -> i >= 0 } }.elementAt(nth)
      return resolve(path, offset)?.also { assertEquals(path, it.path) }?.offset
    }
    val kotlin = KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, provider)
    assertEquals(kt.indexOf("z ="), kotlin.at("b.kt", kt, "z }"))
    // Inside bar, "x" is the parameter of bar, which shadows the constructor property x.
    assertEquals(kt.indexOf("x: Int):"), kotlin.at("b.kt", kt, "x + 1"))
    // In baz no local x exists, so the reference falls back to the constructor property, whose "x:
    // Int)" is the first occurrence in the text.
    assertEquals(kt.indexOf("x: Int)"), kotlin.at("b.kt", kt, "x\n}"))
    val python = PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, provider)
    assertEquals(py.indexOf("b ="), python.at("b.py", py, "b\n"))
    assertEquals(py.indexOf("a)"), python.at("b.py", py, "a\n"))
    val javaResolve = JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider, provider)
    // The second "f;" is the use in "q + f;", and it resolves to the first one, the field
    // declaration.
    assertEquals(java.indexOf("f;"), javaResolve.at("B.java", java, "f;", 1))
    assertEquals(java.indexOf("p)"), javaResolve.at("B.java", java, "p;"))
    // A keyword such as "int" is not a reference, so nothing resolves.
    assertEquals(null, javaResolve.at("B.java", java, "int"))
    // a class-typed method or parameter is named by its name, and its type still refers to the class
    val greeter = "class G { String n; String greet(String n) { return n; } void run(G g) { greet(); } }"
    // The second "n;" is in "return n;", and it goes to greet's parameter rather than the field.
    assertEquals(greeter.indexOf("n) {"), javaResolve.at("G.java", greeter, "n;", 1))
    assertEquals(greeter.indexOf("greet(String"), javaResolve.at("G.java", greeter, "greet();"))
    // The parameter's type G resolves to the class declaration.
    assertEquals(greeter.indexOf("G {"), javaResolve.at("G.java", greeter, "G g"))
  }

  @Test
  fun `the symbol index finds definitions by name and follows deleted and changed files`() = runBlocking {
    val kt = file("src/a.kt", "class Foo\nfun helper() {}\n")
    val py = file("src/pkg/b.py", "def helper(): pass\n")
    // Matched by the workspace's "build" ignore pattern, so its Foo never reaches the index.
    file("build/c.kt", "class Foo\n")
    val collectors = listOf(
      KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider),
      PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider, provider),
    )
    val index = MutableSymbolIndex(
      collectors, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read, JVMLanguageProvider,
      JVMWorkspaceProvider(setOf(dir), pathsToIgnore = Regex("build")),
    )
    index.build(dir)
    // Offset 6 is the name's position after "class ".
    assertEquals(listOf(SourcePosition(kt, 6)), index.find("Foo"))
    assertEquals(setOf(kt, py), index.find("helper").map { it.path }.toSet())
    py.deleteExisting()
    // The file is deleted on disk first and the index is then told, so its entries are dropped.
    index.fileDeleted(py)
    assertEquals(listOf(kt), index.find("helper").map { it.path })
    kt.writeText("class Bar\n")
    index.fileUpdated(kt)
    // After the update, the old names Foo and helper from this file are gone.
    assertEquals(emptyList<SourcePosition>(), index.find("Foo") + index.find("helper"))
    assertEquals(listOf(SourcePosition(kt, 6)), index.find("Bar"))
    // rebuilding src/p leaves the files of its sibling src/pkg in the index
    val d = file("src/pkg/d.kt", "class D\n")
    index.fileUpdated(d)
    index.rebuildDirectory(file("src/p/e.kt", "class E\n").parent)
    assertEquals(listOf(SourcePosition(d, 6)), index.find("D"))
  }
}
