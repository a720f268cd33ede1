/*
 * Checks the C++ and C# syntax handlers on two small fixed sources. For a snippet it looks up
 * which declaration encloses it, that declaration's name, the comment lines above it and the
 * offset where documentation would go. It also checks the documentation target and how a range
 * grows for issue fixes. Every lookup starts from the offset of a literal snippet in the sample
 * text, so editing the samples shifts the expected offsets and positions.
 */
package ai.grazie.code.lsp.server.languages

import ai.grazie.code.files.model.TextRange
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.features.findLimitedContainingNodeRange
import ai.grazie.code.lsp.server.languages.cpp.CppSyntaxHandler
import ai.grazie.code.lsp.server.languages.csharp.CSharpSyntaxHandler
import fleet.com.intellij.psi.tree.IFileElementType
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxHandlersTest {
  private val cpp = """
    |// Adds two numbers.
    |int add(int a, int b) {
    |  int c = a + b;
    |  return c;
    |}
    |
    |class Box {
    |  // Width of the box.
    |  int width() { return 1; }
    |};
    |""".trimMargin()

  private val csharp = """
    |class Calc {
    |  /// <summary>Adds.</summary>
    |  [Pure]
    |  public int Add(int a, int b) {
    |    var c = a + b;
    |    return c;
    |  }
    |}
    |""".trimMargin()

  /**
   * The receiver is ignored and only allows the TextRange(0, 0).of(...) call form; the result
   * covers the first occurrence of part, so a snippet that occurs twice picks the earlier one.
   */
  private fun TextRange.of(text: String, part: String) = text.indexOf(part).let { TextRange(it, it + part.length) }

  /** name of the declaration found at [part], its documentation, and where documentation goes */
  private fun SyntaxHandler.declarationAt(text: String, part: String): Triple<String, List<String>, Int?> {
    val root = parse(text)
    // Takes the first declaration reported for the range; for a snippet inside a method body, the
    // tests expect that to be the method rather than its enclosing class.
    val declaration = root.findDeclarationsInRange(TextRange(0, 0).of(text, part)).first()
    return Triple(
      declaration.getIdentifierNode()!!.text.toString(),
      declaration.findDocumentationNodes().map { it.text.toString() }.toList(),
      declaration.getDefaultDocumentationOffset(),
    )
  }

  @Test
  fun `C++ and C# handlers find declarations, names, documentation and where it goes`() {
    with(CppSyntaxHandler) {
      // A snippet in the body and one on the signature give the same function, and the line
      // comment directly above it counts as its documentation.
      assertEquals(Triple("add", listOf("// Adds two numbers."), cpp.indexOf("int add")), declarationAt(cpp, "a + b"))
      assertEquals(Triple("add", listOf("// Adds two numbers."), cpp.indexOf("int add")), declarationAt(cpp, "int add"))
      assertEquals(Triple("width", listOf("// Width of the box."), cpp.indexOf("int width")), declarationAt(cpp, "return 1"))
      assertEquals("Box", declarationAt(cpp, "class Box").first)
    }
    with(CSharpSyntaxHandler) {
      // The doc comment sits above the attribute, yet the documentation offset is the start of
      // [Pure], so new documentation would go before the attribute list.
      assertEquals(Triple("Add", listOf("/// <summary>Adds.</summary>"), csharp.indexOf("[Pure]")), declarationAt(csharp, "var c"))
      assertEquals("Calc", declarationAt(csharp, "class Calc").first)
    }
  }

  @Test
  fun `documentation target is the declaration in range, or the file for top-level statements`() {
    with(CppSyntaxHandler) {
      val root = parse(cpp)
      // A statement inside add resolves to add, whose start is where documentation goes.
      assertEquals(cpp.indexOf("int add"), root.findDocumentationTarget(TextRange(0, 0).of(cpp, "return c;"))!!.startOffset)
    }
    with(CSharpSyntaxHandler) {
      val script = "var x = 1;\nConsole.WriteLine(x);\n"
      val target = parse(script).findDocumentationTarget(TextRange(0, 0).of(script, "Console"))!!
      // Top-level statements have no enclosing declaration, so the target is the file root, whose
      // documentation offset is 0.
      assertTrue(target.type is IFileElementType)
      assertEquals(0, target.getDefaultDocumentationOffset())
    }
  }

  @Test
  fun `the fix-issue range grows to the largest node under the limit`() {
    // "a + b" on line 2 grows to the declaration statement "int c = a + b;" (14 chars < 20)
    assertEquals(
      Range(Position(2, 2), Position(2, 16)),
      CppSyntaxHandler.findLimitedContainingNodeRange(Range(Position(2, 10), Position(2, 15)), cpp, 20),
    )
    // with a limit below every node, the range spans the first and last leaf: "ar c" gives "var c"
    assertEquals(
      Range(Position(4, 4), Position(4, 9)),
      CSharpSyntaxHandler.findLimitedContainingNodeRange(Range(Position(4, 5), Position(4, 9)), csharp, 3),
    )
  }
}
