// Stand-in for the fleet syntax-tree element types (fleet.com.intellij.psi.tree), written from
// their callers: element types are compared by identity, file roots carry an IFileElementType.
package fleet.com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}

open class IFileElementType(debugName: String) : IElementType(debugName)

class TokenSet private constructor(private val types: Set<IElementType>) {
  fun contains(type: IElementType?): Boolean = type in types

  companion object {
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}
