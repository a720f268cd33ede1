// Stand-in for the fleet Kotlin token types.
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.IElementType

object KtTokens {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
}
