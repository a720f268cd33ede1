/*
 * Language-specific syntax support that needs no type resolution. Implementers parse text and
 * classify nodes as declarations, expressions, statements or documentation. The default methods
 * build on that classification: range searches go through findRelevantNodes, and documentation
 * lookup goes through findDocumentationTarget.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange
import ai.grazie.code.insight.psi.startOffsetAsInt
import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/** Support of common functionality that doesn't require type resolution */
interface SyntaxHandler {
  fun parse(documentText: CharSequence): SyntaxNode

  fun SyntaxNode.isDeclaration(): Boolean

  fun SyntaxNode.isExpression(): Boolean

  fun SyntaxNode.isStatement(): Boolean

  fun SyntaxNode.isDocumentationNode(): Boolean

  fun SyntaxNode.getIdentifierNode(): SyntaxNode?

  fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> = findFirstChild { it.isDocumentationNode() }?.let { sequenceOf(it) } ?: emptySequence()

  fun SyntaxNode.getDefaultDocumentationOffset(): Int? = startOffsetAsInt

  val canHaveFileLevelDoc get() = true

  /**
   * Prefers the first declaration found for the range. Otherwise, when file-level docs are
   * allowed, it falls back to the file node that encloses the first statement found. It returns
   * null when neither is found.
   */
  fun SyntaxNode.findDocumentationTarget(range: TextRange): SyntaxNode? {
    findDeclarationsInRange(range).firstOrNull()?.let { return it }
    if (!canHaveFileLevelDoc) return null
    return findStatementsInRange(range).firstOrNull()?.parentFile()
  }

  /**
   * The walk starts at the node itself, so a file node returns itself; the result is null when no
   * ancestor has a file element type.
   */
  private fun SyntaxNode.parentFile(): SyntaxNode? = generateSequence(this) { it.parent() }.firstOrNull { it.type is IFileElementType }

  fun SyntaxNode.findDeclarationsInRange(range: TextRange): Sequence<SyntaxNode> = findRelevantNodes(range) { it.isDeclaration() }

  fun SyntaxNode.findExpressionsInRange(range: TextRange): Sequence<SyntaxNode> = findRelevantNodes(range) { it.isExpression() }

  fun SyntaxNode.findStatementsInRange(range: TextRange): Sequence<SyntaxNode> = findRelevantNodes(range) { it.isStatement() }
}
