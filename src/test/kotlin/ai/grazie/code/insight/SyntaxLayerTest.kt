/*
 * Checks that each supported language parser marks malformed source with an error element in its
 * syntax tree, and that well-formed Kotlin parses without one. Each parser is paired with a broken
 * text and run through parse2. hasError then scans every descendant of the resulting root.
 */
package ai.grazie.code.insight

import ai.grazie.code.features.java.JavaPsiParser
import com.obdeza.CppFleetDefaultParser
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyntaxLayerTest {
  /**
   * True when any node below this one, at any depth, has the ERROR_ELEMENT type; one error
   * anywhere is enough.
   */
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
    // The failure message names the parser class and its text, so it shows which language missed
    // the error.
    for ((parser, text) in broken) assertTrue(parse2(parser, text).hasError(), "${parser::class.simpleName}: $text")
    assertFalse(KotlinPsiParser().parse2("fun f(a: Int) = a + 1\n").hasError())
  }
}
