/*
 * Builds code blocks for Java classes and methods on top of the generic PSI code-block provider,
 * using a Java parser, with package statements and import lists as ignored types and classes and
 * methods as matched types. extractCodeBlock picks the case by node type and assembles each block
 * from a declaration header, an identifier, a body and the first doc comment child. Both
 * declaration helpers skip leading doc comments and whitespace and trim trailing whitespace; they
 * differ only in the token that ends the header.
 */
package ai.grazie.code.features.java.codeblock

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.impl.source.BasicJavaElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaDocElementType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

class PsiJavaCodeBlockProvider<Path>(
  documentProvider: DocumentProvider<Path, *>
) : PsiCodeBlockProvider<Path>(documentProvider) {
  override val parser: FleetPsiParser = JavaPsiParser()

  override val ignoredTypes: TokenSet = TokenSet.create(
    JavaElementType.BASIC_PACKAGE_STATEMENT,
    JavaElementType.BASIC_IMPORT_LIST,
  )

  override val matchedTypes: TokenSet = TokenSet.create(
    JavaElementType.CLASS,
    JavaElementType.METHOD
  )

  /**
   * Any other node type yields null, and so does a class or method whose declaration helper
   * returns null, even if it has a body.
   */
  override fun extractCodeBlock(node: SyntaxNode): CodeBlock? =
    when (node.type) {
      JavaElementType.CLASS -> {
        val declaration = getClassDeclaration(node) ?: return null
        val identifier = getIdentifier(node)
        val body = getClassBody(node)

        CodeBlock(
          type = CodeBlockType.CLASS,
          identifier = identifier,
          declaration = declaration,
          " ",
          body = body,
          comment = firstChildToCodeElement(node, JavaDocElementType.DOC_COMMENT),
        )
      }
      JavaElementType.METHOD -> {
        val declaration = getMethodDeclaration(node) ?: return null
        val identifier = getIdentifier(node)
        val body = childrenToCodeElement(node) { it.type == JavaElementType.BASIC_CODE_BLOCK }

        CodeBlock(
          type = CodeBlockType.FUNCTION,
          identifier = identifier,
          declaration = declaration,
          " ",
          body = body,
          comment = firstChildToCodeElement(node, JavaDocElementType.DOC_COMMENT),
        )
      }
      else -> null
    }

  /**
   * The body runs from the first left brace through the last child, braces included; a class node
   * with no brace gets a null body.
   */
  private fun getClassBody(node: SyntaxNode): CodeElement? {
    val children = node.children()
    return if (children.any { it.type == JavaTokenType.LBRACE }) {
      children.dropWhile { it.type != JavaTokenType.LBRACE }.toCodeElement()
    } else null
  }

  private fun getIdentifier(node: SyntaxNode): CodeElement =
    getIdentifier(node, JavaTokenType.IDENTIFIER)

  /**
   * Example: for children doc comment, space, header tokens, space, "{...}", the doc comment and
   * first space are skipped, scanning stops at the brace and the trailing space is trimmed.
   */
  private fun getClassDeclaration(node: SyntaxNode): CodeElement? =
    node.children()
      .dropWhile { it.elementTypeIn(TokenSet.create(JavaDocElementType.DOC_COMMENT, JavaTokenType.WHITE_SPACE)) }
      .takeWhile { it.type != JavaTokenType.LBRACE }
      .filter { it.text.isNotEmpty() }
      .toList()
      .dropLastWhile { it.type == JavaTokenType.WHITE_SPACE }
      .toCodeElement()

  /**
   * The header ends at the method's code block, so a method with no code block keeps every child
   * after the leading doc comment and whitespace.
   */
  private fun getMethodDeclaration(node: SyntaxNode): CodeElement? =
    node.children()
      .dropWhile { it.elementTypeIn(TokenSet.create(JavaDocElementType.DOC_COMMENT, JavaTokenType.WHITE_SPACE)) }
      .takeWhile { it.type != BasicJavaElementType.BASIC_CODE_BLOCK }
      .filter { it.text.isNotEmpty() }
      .toList()
      .dropLastWhile { it.type == JavaTokenType.WHITE_SPACE }
      .toCodeElement()
}
