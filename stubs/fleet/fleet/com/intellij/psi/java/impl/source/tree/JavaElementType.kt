// Stand-in for the fleet Java element types the Java symbol collector and resolve provider use.
package fleet.com.intellij.psi.java.impl.source.tree

import fleet.com.intellij.psi.tree.IElementType

object JavaElementType {
  @JvmField val CLASS = IElementType("CLASS")
  @JvmField val METHOD = IElementType("METHOD")
  @JvmField val FIELD = IElementType("FIELD")
  @JvmField val LOCAL_VARIABLE = IElementType("LOCAL_VARIABLE")
  @JvmField val PARAMETER = IElementType("PARAMETER")
  @JvmField val TYPE = IElementType("TYPE")
}
