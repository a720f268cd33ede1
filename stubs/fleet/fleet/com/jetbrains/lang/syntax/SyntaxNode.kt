// Stand-in for fleet.com.jetbrains.lang.syntax.SyntaxNode and its extension functions: a node of a
// tree-sitter tree. The root spans the whole text and carries the grammar's file element type; two
// SyntaxNode objects are equal when they stand for the same node, however it was reached.
@file:JvmName("SyntaxNodeKt")

package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType
import org.treesitter.TSNode

class SyntaxNode internal constructor(private val tree: ParsedTree, private val ts: TSNode) {
  private val isRoot: Boolean by lazy { ts.parent.let { it == null || it.isNull } }

  val type: IElementType by lazy { if (isRoot) tree.grammar.fileType else tree.grammar.typeOf(ts) }

  val startOffset: Int get() = if (isRoot) 0 else tree.charOffset(ts.startByte)

  val endOffset: Int get() = if (isRoot) tree.text.length else tree.charOffset(ts.endByte)

  val text: CharSequence get() = tree.text.substring(startOffset, endOffset)

  fun parent(): SyntaxNode? {
    var p: TSNode? = ts.parent
    while (p != null && !p.isNull && tree.grammar.isTransparent(p)) p = p.parent
    return if (p == null || p.isNull) null else SyntaxNode(tree, p)
  }

  internal fun childNodes(): List<SyntaxNode> = buildList { addChildren(ts) }

  private fun MutableList<SyntaxNode>.addChildren(node: TSNode) {
    for (i in 0 until node.childCount) {
      val child = node.getChild(i)
      if (tree.grammar.isTransparent(child)) addChildren(child) else add(SyntaxNode(tree, child))
    }
  }

  fun nextSibling(): SyntaxNode? = sibling(1)

  fun prevSibling(): SyntaxNode? = sibling(-1)

  private fun sibling(step: Int): SyntaxNode? {
    val siblings = parent()?.childNodes() ?: return null
    val index = siblings.indexOf(this)
    return if (index < 0) null else siblings.getOrNull(index + step)
  }

  override fun equals(other: Any?): Boolean = other is SyntaxNode && other.tree === tree && TSNode.eq(other.ts, ts)

  override fun hashCode(): Int = (ts.startByte * 31 + ts.endByte) * 31 + ts.symbol

  override fun toString(): String = "$type[$startOffset,$endOffset]"
}

fun SyntaxNode.children(): List<SyntaxNode> = childNodes()

fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = childNodes().firstOrNull(predicate)

fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = findFirstChild { it.type == type }

/** This node and its ancestors up to the root. */
fun SyntaxNode.ancestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent() }

/** This node and all nodes below it, in document order. */
fun SyntaxNode.descendants(): Sequence<SyntaxNode> = sequence {
  yield(this@descendants)
  for (child in childNodes()) yieldAll(child.descendants())
}

