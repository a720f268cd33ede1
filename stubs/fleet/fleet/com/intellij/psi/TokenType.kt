// Stand-in for fleet.com.intellij.psi.TokenType: the element type of syntax errors. The tree-sitter
// layer gives it to ERROR nodes and to tokens the parser had to assume (missing nodes).
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType

object TokenType {
  @JvmField val ERROR_ELEMENT = IElementType("ERROR_ELEMENT")
}
