/*
 * Gives the language server C++ syntax support. `parse` builds a tree with the Fleet C++ parser,
 * and the predicates sort nodes by their exact node type. Both documentation helpers walk back
 * over earlier siblings that are whitespace, template declarations or comments.
 * `getDefaultDocumentationOffset` uses that walk to choose where documentation starts.
 * `findDocumentationNodes` uses it to find a start, then steps forward with
 * `nextDocumentationNode`.
 */
package ai.grazie.code.lsp.server.languages.cpp

import ai.grazie.code.insight.psi.startOffsetAsInt
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.features.nodeIsWhitespace

import com.obdeza.CppAdaptedTokenTypeProvider
import com.obdeza.CppFleetDefaultParser
import com.obdeza.CppNodes

import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

object CppSyntaxHandler : SyntaxHandler {
  private fun nodeIsTemplateDef(node: SyntaxNode): Boolean =
    node.type == CppNodes.TEMPLATE_DECLARATION

  override fun parse(documentText: CharSequence): SyntaxNode {
    return CppFleetDefaultParser().parse2(documentText)
  }

  override fun SyntaxNode.isDeclaration(): Boolean {
    return type == CppNodes.FUNCTION_DECLARATION
      || type == CppNodes.CLASS_DECLARATION
      || type == CppNodes.STRUCT_DECLARATION
      || type == CppNodes.METHOD_DECLARATION
      || type == CppNodes.DESTRUCTOR_DECLARATION
      || type == CppNodes.CONSTRUCTOR_DECLARATION
      || type == CppNodes.STATIC_FIELD_DECLARATION
      || type == CppNodes.STATIC_METHOD_DECLARATION
      || type == CppNodes.TYPEDEF_DECLARATION
      || type == CppNodes.OPERATOR_DECLARATION
  }

  override fun SyntaxNode.isExpression(): Boolean {
    return type == CppNodes.LAMBDA_EXPRESSION
  }

  override fun SyntaxNode.isStatement(): Boolean {
    return type == CppNodes.LINE_STATEMENT ||
      type == CppNodes.IF_STATEMENT ||
      type == CppNodes.KOPS_LIKE_STATEMENT
  }

  override fun SyntaxNode.isDocumentationNode(): Boolean {
    return CppAdaptedTokenTypeProvider.comments.contains(type)
  }

  override fun SyntaxNode.getDefaultDocumentationOffset(): Int? =
    run {
      // The whole-file node is documented from the very start of the text.
      if (this.type is IFileElementType) {
        return 0
      }

      // account for template def
      var docStartNode = this
      var preciseDocStartNode: SyntaxNode? = null
      var previous = docStartNode.prevSibling()
      // Each template found overwrites `preciseDocStartNode`, so it ends as the earliest template
      // in the run. For comment, template, whitespace, class the result is the template's start;
      // with no template it is the node's own start.
      while (previous != null &&
        (nodeIsWhitespace(previous) || nodeIsTemplateDef(previous) || previous.isDocumentationNode())
      ) {
        docStartNode = previous
        if (nodeIsTemplateDef(docStartNode)) {
          preciseDocStartNode = docStartNode
        }
        previous = previous.prevSibling()
      }
      return (preciseDocStartNode ?: this).startOffsetAsInt
    }

  override fun SyntaxNode.findDocumentationNodes(): Sequence<SyntaxNode> {
    // walk back to the earliest whitespace, template or comment sibling before the node
    var docStartNode = prevSibling()
    // The walk starts from the previous sibling whatever its kind. With no previous sibling the
    // seed is null, so the sequence is empty.
    var previous = docStartNode?.prevSibling()
    while (previous != null &&
      (nodeIsWhitespace(previous) || nodeIsTemplateDef(previous) || previous.isDocumentationNode())
    ) {
      docStartNode = previous
      previous = previous.prevSibling()
    }
    // Forward steps stop at the first sibling that is not whitespace or a comment, so a template
    // declaration ends the sequence; the filter then drops whitespace.
    return generateSequence(docStartNode) { it.nextDocumentationNode }
      .filter { it.isDocumentationNode() }
  }

  override fun SyntaxNode.getIdentifierNode(): SyntaxNode? =
    this.findFirstChild(CppNodes.IDENTIFIER)

  /**
   * Yields the next sibling only if it is whitespace or a comment; null ends the forward walk.
   */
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
