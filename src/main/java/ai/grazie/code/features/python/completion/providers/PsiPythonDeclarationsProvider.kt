/*
 * Builds a list of Python completion declarations from the top-level nodes of a file's syntax
 * tree. The file's text is loaded, parsed into a syntax tree, and each top-level child is sent
 * through getDeclarationFor, which picks a builder by element type and by the flags in
 * DeclarationOptions. Classes recurse into their statement list to collect nested declarations.
 * Functions named __init__ or __new__ collect attribute assignments to self or cls. Every
 * declaration's text is cut from the raw document by node offsets, so it keeps the original
 * formatting.
 */
package ai.grazie.code.features.python.completion.providers

import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.mapNotNull

class PsiPythonDeclarationsProvider<Path, Document> : PythonDeclarationsProvider<Path> {
  private val documentProvider: DocumentProvider<Path, Document>
  private val syntaxNodeProvider: SyntaxNodeProvider<Path>
  private val language = Language.python

  constructor(documentProvider: DocumentProvider<Path, Document>, syntaxNodeProvider: SyntaxNodeProvider<Path>) {
    this.documentProvider = documentProvider
    this.syntaxNodeProvider = syntaxNodeProvider
  }

  override suspend fun collectDeclarations(file: Path, options: DeclarationOptions): Flow<Declaration> {
    // A file with no text yields an empty flow rather than an error.
    val documentText = Documents.textByPath(documentProvider, file) ?: return emptyFlow()
    val syntaxNode = syntaxNodeProvider.parse(documentText, language)

    // Only direct children of the root are visited here, so nested classes and members are found
    // only through the recursion in getDeclarationForClass.
    return syntaxNode.children().asFlow()
      .mapNotNull { getDeclarationFor(documentText, it, options) }
  }

  private fun getDeclarationFor(text: String, node: SyntaxNode, options: DeclarationOptions): Declaration? {
    val type = node.type
    // Nodes whose type is not an IElementType produce no declaration.
    if (type !is IElementType) return null
    return when {
      type == PyElementTypes.CLASS_DECLARATION     -> if (options.classes) getDeclarationForClass(text, node, options) else null
      type == PyElementTypes.FUNCTION_DECLARATION  -> if (options.functions) getDeclarationForFunction(text, node) else null
      type == PyElementTypes.ASSIGNMENT_STATEMENT  -> if (options.variables) getDeclarationForAssignment(text, node) else null
      type == PyElementTypes.TYPE_DECLARATION_STATEMENT  -> if (options.variables) getDeclarationForTypeDeclaration(text, node) else null
      type in PyElementTypes.IMPORT_STATEMENTS     -> if (options.imports) getDeclarationForImport(text, node) else null
      else                                         -> null
    }
  }

  private fun getDeclarationForClass(text: String, node: SyntaxNode, options: DeclarationOptions): Declaration? {
    require(node.type == PyElementTypes.CLASS_DECLARATION)
    // A class with an empty signature or no statement list is dropped entirely, together with its
    // nested declarations.
    val signatureElements = childrenUntilStatementBreak(node) ?: return null

    val statementListNode = node.findFirstChild(PyElementTypes.STATEMENT_LIST) ?: return null
    val bodyElements = statementListNode.children().mapNotNull { getDeclarationFor(text, it, options) }.toList()
    return signatureAndBodyToDeclaration(text, DeclarationType.CLASS, signatureElements, bodyElements)
  }

  private fun getDeclarationForFunction(text: String, node: SyntaxNode): Declaration? {
    require(node.type == PyElementTypes.FUNCTION_DECLARATION)
    val signatureElements = childrenUntilStatementBreak(node) ?: return null
    val functionName = node.findFirstChild(PyTokenTypes.IDENTIFIER)?.text ?: return null
    // Only these two names get an owner, so every other function's declaration is its signature
    // alone.
    val ownerArgument = when (functionName) {
      "__init__" -> "self"
      "__new__"  -> "cls"
      else       -> null
    }

    // A null body list sends signatureAndBodyToDeclaration down its signature-only branch, which
    // trims the trailing colon.
    val bodyElements = ownerArgument?.let {
        node.findFirstChild(PyElementTypes.STATEMENT_LIST)
          ?.let { collectAttributeAssignmentsTo(text, it, ownerArgument) }
    }
    return signatureAndBodyToDeclaration(text, DeclarationType.FUNCTION, signatureElements, bodyElements)
  }

  /**
   * With body elements, the signature keeps its colon, so "class A(B):" is stored with its
   * children; without them it becomes "class A(B)". The last() call relies on
   * childrenUntilStatementBreak never returning an empty list.
   */
  private fun signatureAndBodyToDeclaration(
    text: String,
    declarationType: DeclarationType,
    signatureElements: List<SyntaxNode>,
    bodyElements: List<Declaration>?
  ): Declaration? {
    // If all body elements are excluded, we only add the signature
    return if (!bodyElements.isNullOrEmpty()) subtreeToString(text, signatureElements, startAtLineBeginning = true)
      ?.let { Declaration(declarationType, it, bodyElements) }
    else {
      // Skip colon at the end
      val signatureWithoutColon = if (signatureElements.last().type == PyTokenTypes.COLON) signatureElements.dropLast(1) else signatureElements
      subtreeToString(text, signatureWithoutColon, startAtLineBeginning = true)?.let { Declaration(declarationType, it) }
    }
  }

  private fun getDeclarationForAssignment(text: String, node: SyntaxNode): Declaration? {
    require(node.type == PyElementTypes.ASSIGNMENT_STATEMENT)

    // Because the text starts at the line beginning, an indented assignment keeps its leading
    // whitespace.
    return childrenUntilStatementBreak(node)?.let { subtreeToString(text, it, startAtLineBeginning = true) }
      ?.let { Declaration(DeclarationType.VARIABLE, it) }
  }

  private fun getDeclarationForTypeDeclaration(text: String, node: SyntaxNode): Declaration? {
    require(node.type == PyElementTypes.TYPE_DECLARATION_STATEMENT)
    return childrenUntilStatementBreak(node)?.let { subtreeToString(text, it, startAtLineBeginning = true) }
      ?.let { Declaration(DeclarationType.VARIABLE, it) }
  }

  private fun getDeclarationForImport(text: String, node: SyntaxNode): Declaration? {
    require(node.elementTypeIn(PyElementTypes.IMPORT_STATEMENTS))
    return childrenUntilStatementBreak(node)?.let { subtreeToString(text, it, startAtLineBeginning = true) }
      ?.let { Declaration(DeclarationType.IMPORT, it) }
  }

  /**
   * descendants() also reaches nested blocks, so an assignment to self.x inside an if branch of
   * __init__ is collected as well.
   */
  private fun collectAttributeAssignmentsTo(text: String, node: SyntaxNode, owner: String): List<Declaration> {
    require(node.type == PyElementTypes.STATEMENT_LIST)
    return node.descendants()
      .filter { it.type == PyElementTypes.ASSIGNMENT_STATEMENT }
      .filter { isAttributeAssignmentTo(text, it, owner) }
      .mapNotNull { getDeclarationForAssignment(text, it) }
      .toList()
  }

  /**
   * Checks whether some assignment target is an attribute of [owner],
   * i.e. its text up to the last reference expression equals [owner].
   */
  private fun isAttributeAssignmentTo(text: String, node: SyntaxNode, owner: String): Boolean {
    require(node.type == PyElementTypes.ASSIGNMENT_STATEMENT)
    // True if any target in the statement matches, so "a = self.x = 1" counts for owner self.
    return node.descendants().filter { it.type == PyElementTypes.TARGET_EXPRESSION }
      .any {
        val children = it.children().toList()
        // Trailing children are removed until the last one is a reference expression. For a target
        // whose children are a reference spanning "self", a dot and a name, only the "self"
        // reference remains. If there is no reference expression, the list becomes empty.
        val acceptableChildren = children.dropLastWhile { it.type != PyElementTypes.REFERENCE_EXPRESSION }
        // An empty list gives null here, which never equals owner. Indentation is excluded so that
        // the text compares against the bare owner name.
        return@any owner == subtreeToString(text, acceptableChildren, startAtLineBeginning = false)
      }
  }

  private fun childrenUntilStatementBreak(node: SyntaxNode): List<SyntaxNode>? {
    // Only children before the first statement break are kept. An empty result becomes null, and
    // every builder turns that into a missing declaration.
    val result = node.children().takeWhile { it.type != PyTokenTypes.STATEMENT_BREAK }.toList()
    return result.takeIf { it.isNotEmpty() }
  }

  private fun subtreeToString(text: String, nodes: List<SyntaxNode>?, startAtLineBeginning: Boolean): String? {
    if (nodes.isNullOrEmpty()) return null

    // The end is inclusive at endOffset minus one. Nodes spanning offsets 4 to 10 give
    // substring(4..9), the same six characters as the half-open range.
    val start = nodes.first().startOffset.toInt()
    // Moving the start back to the line beginning pulls in indentation, plus any text before the
    // node on that line.
    val actualStart = if (startAtLineBeginning) Documents.getCurrentLineBeginning(text, start) else start
    return IntRange(actualStart, nodes.last().endOffset.toInt() - 1).takeIf { !it.isEmpty() }
      ?.let { text.substring(it) }
  }
}
