/*
 * Picks syntax nodes that match a predicate for a text range, preferring nodes covered by the
 * selection and falling back to the nearest matching ancestor of the leaf at the range start.
 */
@file:JvmName("SyntaxHandlerKt")

package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange
import ai.grazie.code.insight.psi.findLeaf
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors

/**
 * Returns every matching selected node, or else at most one ancestor; the result is empty when no
 * leaf sits at range.start and nothing selected matches.
 */
internal fun SyntaxNode.findRelevantNodes(range: TextRange, isRelevant: (SyntaxNode) -> Boolean): Sequence<SyntaxNode> {
  val fromSelection = selection(this, range).filter(isRelevant)
  if (fromSelection.any()) return fromSelection

  val startingPoint = findLeaf(this, range.start)
  val selectedNode = startingPoint?.ancestors()?.firstOrNull(isRelevant)
  if (selectedNode != null) return sequenceOf(selectedNode)

  return emptySequence()
}
