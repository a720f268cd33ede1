// Stand-in for the fleet JavaScript (with JSX) and TypeScript parsers, over the tree-sitter
// JavaScript grammar (which reads JSX) and TypeScript grammar.
package fleet.com.intellij.javascript

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterTypescript

private val jsxGrammar = TreeSitterGrammar("javascript.FILE", ::TreeSitterJavascript)
private val typeScriptGrammar = TreeSitterGrammar("typescript.FILE", ::TreeSitterTypescript)

class JsxPsiParser : FleetPsiParser(jsxGrammar)

class TxPsiParser : FleetPsiParser(typeScriptGrammar)
