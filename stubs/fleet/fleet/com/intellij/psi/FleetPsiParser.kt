// Stand-in for fleet.com.intellij.psi.FleetPsiParser, the common type of the language parsers:
// each parser parses a text with its tree-sitter grammar into a SyntaxNode tree.
package fleet.com.intellij.psi

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar

abstract class FleetPsiParser(private val grammar: TreeSitterGrammar) {
  fun parse(text: CharSequence): SyntaxNode = grammar.parse(text)
}
