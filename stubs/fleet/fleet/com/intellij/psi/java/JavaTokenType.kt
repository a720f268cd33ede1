// Stand-in for the fleet Java token types.
package fleet.com.intellij.psi.java

import fleet.com.intellij.psi.tree.IElementType

object JavaTokenType {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
}
