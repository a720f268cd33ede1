/*
 * Handles a documentation request by reading the document's file from disk, turning the client
 * selection into a text range and letting the subclass pick a documentation target. When a target
 * exists, code generation is started through the caller's callback and the reply carries the
 * request uuid and the target's insertion range; otherwise the reply is an empty marker.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.readText
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

abstract class BaseDocumentationSupportHandler : DocumentationSupportHandler {
  override fun document(params: CodeDocumentParams, uuid: String, startCodeGeneration: (Path, TextRange, String, Boolean) -> Unit): CompletableFuture<CodeDocumentResponse> {
    val file = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
    val text = runBlocking { file.readText() }
    val selectedRange = params.selectedRange.toCETextRange(text)
    val documentationParams = DocumentationParams(
      documentText = text,
      selectedRange = selectedRange
    )
    val target = findNearestDocumentationTargetForCaret(documentationParams)

    return if (target != null) {
      val element = target.id

      val modifiedRangeHint = target.rangeToInsertDoc

      // Generation gets the original selection and the target id, not the insertion range, and is
      // started before the already-completed future is returned.
      startCodeGeneration(file, selectedRange, element, target.addNewlineAfter)

      CompletableFuture.completedFuture(
        CodeDocumentResponse(
          elementId = uuid,
          newSelectedRange = modifiedRangeHint
        )
      )
    } else {
      // An empty id with a range of -1 positions tells the client no documentation target was
      // found.
      CompletableFuture.completedFuture(
        CodeDocumentResponse(
          elementId = "",
          newSelectedRange = Range(Position(-1, -1), Position(-1, -1))
        )
      )
    }
  }

  // Finds where documentation should be inserted for the given selection, or null if there is no such place.
  abstract fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget?

}
