/*
 * Offers one quick-fix code action that passes the request's diagnostics to the
 * "jetbrains.ai.fixIssue" command. codeActions returns an empty list when there are no diagnostics
 * or the language has no syntax handler. Otherwise the command gets the joined diagnostic messages
 * and a range from getRange as its arguments. getRange reads the file and widens the range to a
 * containing syntax node.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.LanguageService
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Range

/**
 * Adds a code action to fix issues in a file.
 */
class FixIssuesCodeActionsHandler : CodeActionsHandler {
  override fun capabilities(): List<String> = listOf(CodeActionKind.QuickFix)

  override fun codeActions(params: CodeActionParams, languageService: LanguageService): List<CodeAction> {
    if (params.context.diagnostics.isEmpty()) return emptyList()
    val syntaxHandler = languageService.syntaxHandler ?: return emptyList()
    // Messages are joined with "; ", so the diagnostics "x" and "y" become "x; y".
    val issueInfo = params.context.diagnostics.joinToString("; ") { it.message }
    val codeAction = CodeActionExtended("Fix with AI Assistant").apply {
      command = Command(
        "Fix issues",
        "jetbrains.ai.fixIssue",
        listOf(issueInfo, getRange(params, syntaxHandler))
      )
      kind = CodeActionKind.QuickFix
      tags = listOf(CodeActionTag.LLMGenerated.id)
    }
    return listOf(codeAction)
  }

  fun getRange(params: CodeActionParams, syntaxHandler: SyntaxHandler): Range {
    val uri = params.textDocument.uri
    val filePath: Path = CodeEngineTextDocumentService.resolveAsURItoPath(uri)
    // runBlocking holds the calling thread until the file contents are loaded.
    val fileContents = runBlocking { loadFileContents(filePath) }
    // If no containing node is found within the limit of 250, the requested range is used
    // unchanged.
    return syntaxHandler.findLimitedContainingNodeRange(params.range, fileContents, 250) ?: params.range
  }
}
