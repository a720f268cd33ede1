/*
 * Converts between LSP ranges and document offsets and finds the syntax nodes a selection covers.
 * The two SyntaxHandler extensions parse the text, map the LSP range to offsets, widen it to node
 * boundaries and map the result back through toLspRange.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import org.eclipse.lsp4j.Range
import kotlin.math.min

/**
 * Each endpoint is turned into a document position and then into an offset within content.
 */
fun Range.toCETextRange(content: CharSequence): TextRange =
  TextRange(
    Documents.toOffset(CodeEngineTextDocumentService.toDocumentPosition(start), content),
    Documents.toOffset(CodeEngineTextDocumentService.toDocumentPosition(end), content)
  )

/**
 * Takes the lowest common ancestor of the leaves at the selection's start and inclusive end. It
 * yields that ancestor's children, from the first child ending after the start through following
 * siblings. If no child ends after the start, as when both ends fall in one leaf, the ancestor
 * itself is yielded if it ends after the start.
 */
fun selection(topLevelNode: SyntaxNode, selectionRange: TextRange): Sequence<SyntaxNode> {
  val startLeaf = findLeaf(topLevelNode, selectionRange.start)
  val endLeaf = findLeaf(topLevelNode, selectionRange.endInclusive)
  if (startLeaf == null || endLeaf == null) return emptySequence()
  val parent = findCommonParent(startLeaf, endLeaf) ?: return emptySequence()
  val firstSibling = parent.findFirstChild { it.endOffsetAsInt > selectionRange.start } ?: parent.takeIf { it.endOffsetAsInt > selectionRange.start }

  // The sibling that reaches endExclusive is still included; the walk also stops when nextSibling
  // returns null.
  return generateSequence(firstSibling) { if (it.endOffsetAsInt >= selectionRange.endExclusive) null else it.nextSibling() }
}

/**
 * Lifts the deeper node until both are at equal depth, then climbs both in step; the result is
 * null if the nodes share no root.
 */
fun findCommonParent(element1: SyntaxNode, element2: SyntaxNode): SyntaxNode? {
  if (element1 == element2) return element1
  var parent1: SyntaxNode? = element1
  var parent2: SyntaxNode? = element2
  var depth1 = getDepth(element1)
  var depth2 = getDepth(element2)
  // Adjust depths to the same level
  while (depth1 > depth2 && parent1 != null) {
    parent1 = parent1.parent()
    depth1--
  }
  while (depth2 > depth1 && parent2 != null) {
    parent2 = parent2.parent()
    depth2--
  }
  // Now traverse up both trees until finding the common parent
  while (parent1 != null && parent2 != null && parent1 != parent2) {
    parent1 = parent1.parent()
    parent2 = parent2.parent()
  }
  return parent1
}

/**
 * The node itself is counted, so a root has depth 1.
 */
fun getDepth(syntaxNode: SyntaxNode): Int {
  var current: SyntaxNode? = syntaxNode
  var depth = 0
  while (current != null) {
    depth++
    current = current.parent()
  }
  return depth
}

/**
 * Compares the range's inclusive end against the node's end offset.
 */
fun SyntaxNode.containsRange(range: TextRange): Boolean =
  range.start >= startOffsetAsInt && range.endInclusive <= endOffsetAsInt

fun nodeIsWhitespace(node: SyntaxNode): Boolean = node.text.isBlank()

/**
 * Widens a selection to whole statements and/or declarations. When only one kind is found, the
 * result spans the first to the last node of that kind. When both kinds are found, the choice
 * depends on shared parents and on whether the selection starts exactly at the first declaration.
 * The result is null when neither kind is found.
 */
fun SyntaxHandler.findReasonableModificationRange(selectedRange: Range, documentText: CharSequence): Range? {
  val cetRange = selectedRange.toCETextRange(documentText)
  val rootNode = parse(documentText)

  val statementRelatedNodes = rootNode.findStatementsInRange(cetRange)
  val declarationRelatedNodes = rootNode.findDeclarationsInRange(cetRange)

  val firstDeclaration = declarationRelatedNodes.firstOrNull()
  val lastDeclaration = declarationRelatedNodes.lastOrNull()
  val firstStatement = statementRelatedNodes.firstOrNull()
  val lastStatement = statementRelatedNodes.lastOrNull()

  val resultRange = when {
    !statementRelatedNodes.any() && !declarationRelatedNodes.any() -> null
    !statementRelatedNodes.any() -> TextRange(firstDeclaration!!.startOffsetAsInt, lastDeclaration!!.endOffsetAsInt)
    !declarationRelatedNodes.any() -> TextRange(firstStatement!!.startOffsetAsInt, lastStatement!!.endOffsetAsInt)

    // A statement and a declaration with the same parent are siblings, so the union of both spans
    // is taken.
    firstStatement!!.parent() == lastDeclaration!!.parent() || firstDeclaration!!.parent() == lastStatement!!.parent() -> {
      TextRange(min(firstStatement.startOffsetAsInt, firstDeclaration!!.startOffsetAsInt), maxOf(lastDeclaration.endOffsetAsInt, lastStatement!!.endOffsetAsInt))
    }

    // Anchored to the body of a declaration
    firstDeclaration!!.startOffsetAsInt != cetRange.start && (declarationRelatedNodes.count() <= 1 || cetRange.endExclusive <= lastStatement!!.endOffsetAsInt) -> {
      TextRange(firstStatement.startOffsetAsInt, lastStatement!!.endOffsetAsInt)
    }

    // Anchored to a parent declaration
    else -> TextRange(firstDeclaration.startOffsetAsInt, lastDeclaration!!.endOffsetAsInt)
  }

  return resultRange?.toLspRange(documentText)
}

/**
 * Climbs from the common ancestor of the boundary leaves. Since ancestors only grow, lastOrNull
 * keeps the largest one whose text is shorter than limitChars. If none fits, it uses the span
 * between the two leaves. If either leaf is missing, the selection is returned unchanged.
 */
fun SyntaxHandler.findLimitedContainingNodeRange(selectedRange: Range, documentText: CharSequence, limitChars: Int): Range? {
  val cetRange = selectedRange.toCETextRange(documentText)
  val rootNode = parse(documentText)
  val firstNode = findLeaf(rootNode, cetRange.start)
  val lastNode = findLeaf(rootNode, cetRange.endInclusive)

  val range = if (firstNode != null && lastNode != null) {
    val nodeToMutate = generateSequence(findCommonParent(firstNode, lastNode), SyntaxNode::parent).lastOrNull { it.text.length < limitChars }
    if (nodeToMutate != null) TextRange(nodeToMutate.startOffsetAsInt, nodeToMutate.endOffsetAsInt)
    else TextRange(firstNode.startOffsetAsInt, lastNode.endOffsetAsInt)
  }
  else cetRange

  return range.toLspRange(documentText)
}

/**
 * The inverse of toCETextRange; the end position is taken from endExclusive.
 */
fun TextRange.toLspRange(documentText: CharSequence): Range = Range(
  CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(start, documentText)),
  CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(endExclusive, documentText))
)
