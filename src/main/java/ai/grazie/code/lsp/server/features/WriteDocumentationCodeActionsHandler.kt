/*
 * Offers a single "generate documentation" code action when the requested range sits on a
 * declaration's name and that declaration has no documentation yet. The handler reads the file
 * from disk and parses it. It then turns the LSP range into offsets and finds the leaf at the
 * range start. From that leaf, the language's syntax handler locates the declaration, its
 * identifier and any existing docs. The action holds only a client command and no edit, so the
 * client performs the generation.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.LanguageService

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command

class WriteDocumentationCodeActionsHandler : CodeActionsHandler {
  override fun capabilities(): List<String> = listOf(CodeActionKind.RefactorRewrite)

  override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> {
    // Languages without a syntax handler get no actions.
    val syntaxHandler = languageService.syntaxHandler ?: return emptyList()

    val uri = params.textDocument.uri
    val filePath = CodeEngineTextDocumentService.resolveAsURItoPath(uri)
    // Blocks the calling thread until the file has been read.
    val fileContents: CharSequence = runBlocking { readFileContents(filePath) }
    val root = syntaxHandler.parse(fileContents)

    val range = params.range.toCETextRange(fileContents)
    // Only the range start picks the leaf; the containment check below covers the rest.
    val leaf = root.findLeaf(range.start) ?: return emptyList()

    return createDocumentationActions(syntaxHandler, leaf, range)
  }

  private fun createDocumentationActions(
    syntaxHandler: SyntaxHandler,
    leaf: SyntaxNode,
    range: TextRange
  ): List<CodeAction> {
    // When the range spans several declarations, only the first is used.
    val declaration = with(syntaxHandler) { leaf.findDeclarationsInRange(range) }.firstOrNull() ?: return emptyList()
    val identifier = with(syntaxHandler) { declaration.getIdentifierNode() } ?: return emptyList()

    val hasExistingDocs = with(syntaxHandler) { declaration.findDocumentationNodes() }.any()
    // The whole range must lie within the identifier, so a selection running past the name yields
    // nothing.
    if (hasExistingDocs || !identifier.containsRange(range)) return emptyList()

    val documentationAction = CodeActionExtended("AI Assistant: Generate documentation").apply {
      command = Command("Generate documentation", "jetbrains.ai.documentCode")
      kind = CodeActionKind.RefactorRewrite
      tags = listOf(CodeActionTag.LLMGenerated.id)
    }

    return listOf(documentationAction)
  }
}
