/*
 * Gives the language server C# syntax support. `parse` builds a tree with the Fleet C# parser, and
 * the predicates sort nodes by the class of their node type, so every member, type declaration,
 * expression or statement kind matches. The documentation helpers walk back over earlier
 * whitespace, attribute declarations and comments. `getDefaultDocumentationOffset` places
 * documentation before the earliest attribute; `findDocumentationNodes` collects comments by
 * stepping forward with `nextDocumentationNode`.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.features.nodeIsWhitespace

import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsAttributeDeclarationNode
import fleet.com.jetbrains.csharp.parser.CsExpressionNode
import fleet.com.jetbrains.csharp.parser.CsIdRoleNode
import fleet.com.jetbrains.csharp.parser.CsMemberDeclarationNode
import fleet.com.jetbrains.csharp.parser.CsStatementNode
import fleet.com.jetbrains.csharp.parser.CsTypeDeclarationNode
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

object CSharpSyntaxHandler : SyntaxHandler {
  private fun nodeIsAttribute(node: SyntaxNode): Boolean =
    node.type is CsAttributeDeclarationNode

  override fun parse(documentText: CharSequence): SyntaxNode {
    return CSharpFleetParser().parse2(documentText)
  }

  override fun SyntaxNode.isDeclaration(): Boolean {
    // Copied to a local so both `is` checks read the same value.
    val type = type
    return type is CsMemberDeclarationNode || type is CsTypeDeclarationNode
  }

  override fun SyntaxNode.isExpression(): Boolean {
    return type is CsExpressionNode
  }

  override fun SyntaxNode.isStatement(): Boolean {
    return type is CsStatementNode
  }

  override fun SyntaxNode.isDocumentationNode(): Boolean {
    return CSharpTokenType.COMMENTS.contains(type)
  }

  override fun SyntaxNode.getIdentifierNode(): SyntaxNode? =
    this.findFirstChild { it.type is CsIdRoleNode }

  override fun SyntaxNode.getDefaultDocumentationOffset(): Int? =
    run {
      if (this.type is IFileElementType) return 0

      // account for attributes
      var docStartNode = this
      var preciseDocStartNode: SyntaxNode? = null
      var previous = docStartNode.prevSibling()
      // Each attribute found overwrites `preciseDocStartNode`, so it ends as the earliest
      // attribute in the run. For comment, attribute, whitespace, method the result is the
      // attribute's start; with no attribute it is the method's own start.
      while (previous != null &&
        (nodeIsWhitespace(previous) || nodeIsAttribute(previous) || previous.isDocumentationNode())
      ) {
        docStartNode = previous
        if (nodeIsAttribute(docStartNode)) preciseDocStartNode = docStartNode
        previous = previous.prevSibling()
      }
      return (preciseDocStartNode ?: this).startOffsetAsInt
    }

  override fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> {
    // walk back to the earliest whitespace, attribute or comment sibling before the node
    var docStartNode = prevSibling()
    // Starts from the previous sibling whatever its kind; a node with no previous sibling gives an
    // empty sequence.
    var previous = docStartNode?.prevSibling()
    while (previous != null &&
      (nodeIsWhitespace(previous) || nodeIsAttribute(previous) || previous.isDocumentationNode())
    ) {
      docStartNode = previous
      previous = previous.prevSibling()
    }
    // The forward walk halts at the first sibling that is not whitespace or a comment, so an
    // attribute ends it; only comments pass the filter.
    return generateSequence(docStartNode) { it.nextDocumentationNode }
      .filter { it.isDocumentationNode() }
  }

  private val SyntaxNode.nextDocumentationNode: SyntaxNode?
    get() {
      val next = this.nextSibling() ?: return null
      return when {
        nodeIsWhitespace(next) -> next
        next.isDocumentationNode() -> next
        else -> null
      }
    }
}
