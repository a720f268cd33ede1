@file:JvmName("SyntaxNodesKt")

package ai.grazie.code.insight.psi

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

val SyntaxNode.startOffsetAsInt: Int get() = startOffset

val SyntaxNode.endOffsetAsInt: Int get() = endOffset

/**
 * JvmName exposes these to Java as startOffsetOf and endOffsetOf.
 */
@JvmName("startOffsetOf")
fun getStartOffsetAsInt(node: SyntaxNode): Int = node.startOffset

@JvmName("endOffsetOf")
fun getEndOffsetAsInt(node: SyntaxNode): Int = node.endOffset

fun SyntaxNode.getTextAsStr(): String = text.toString()

/**
 * The deepest node that holds [offset], or null when the offset lies outside this node. Offsets in
 * the space between tokens give the node whose children surround that space.
 */
fun SyntaxNode.findLeaf(offset: Int): SyntaxNode? {
  // endOffset is exclusive. An offset equal to endOffset gives null, so a caret at the very end
  // finds no node.
  if (offset < startOffset || offset >= endOffset) return null
  var node = this
  while (true) {
    // Descends into the first child that holds the offset. It stops at the current node once no
    // child holds it.
    node = node.children().firstOrNull { offset >= it.startOffset && offset < it.endOffset } ?: return node
  }
}

@JvmName("findLeafIn")
fun findLeaf(node: SyntaxNode, offset: Int): SyntaxNode? = node.findLeaf(offset)
