package ai.grazie.code.insight

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getTextAsStr
import com.obdeza.CppFleetDefaultParser
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.com.jetbrains.lang.syntax.leafRight
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxLayerTest {
  private fun SyntaxNode.hasError() = descendants().any { it.type == TokenType.ERROR_ELEMENT }

  @Test
  fun `a broken text yields an error element in each language, a sound one none`() {
    val broken = listOf<Pair<FleetPsiParser, String>>(
      KotlinPsiParser() to "fun f( { val = }",
      JavaPsiParser() to "class A { void m( { int = ; }",
      PythonPsiParser() to "def f(:\n  return )",
      JsxPsiParser() to "function f( { let = ; <div> }",
      TxPsiParser() to "function f(: number { let x: = ; }",
      CSharpFleetParser() to "class A { void M( { int = ; }",
      CppFleetDefaultParser() to "int f( { int = ; }",
    )
    for ((parser, text) in broken) assertTrue(parse2(parser, text).hasError(), "${parser::class.simpleName}: $text")
    assertFalse(KotlinPsiParser().parse2("fun f(a: Int) = a + 1\n").hasError())
  }

  @Test
  fun `offsets count characters, the root spans the text, and one node reached two ways is equal`() {
    val text = "// é 😀\nfun f() = \"ü\" + g()\n"
    val root = KotlinPsiParser().parse2(text)
    assertTrue(root.type is IFileElementType)
    assertEquals(0 to text.length, root.startOffset to root.endOffset)
    val g = root.findLeaf(text.indexOf("g()"))!!
    assertEquals("g", g.getTextAsStr())
    assertEquals("(", g.leafRight()!!.getTextAsStr())
    assertEquals(g, g.leafRight()!!.leafLeft())
    val call = g.ancestors().first { it.children().size > 1 }
    assertEquals(call, call.children().first().parent())
    assertEquals(call.children()[1], call.children()[0].nextSibling())
    assertEquals(call.hashCode(), call.children()[1].prevSibling()!!.parent().hashCode())
  }
}
