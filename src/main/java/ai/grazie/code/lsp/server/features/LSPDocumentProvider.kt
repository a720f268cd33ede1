/*
 * Keeps in memory the text of documents opened over LSP, keyed by URI, and serves it through
 * DocumentProvider, where a document is simply its Path. openDocument stores a fresh buffer,
 * Edit.setText changes that buffer in place, and closeDocument drops it. Both text and setText
 * expect openDocument to have been called first.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import fleet.com.intellij.openapi.util.text.Strings
import java.net.URI
import java.nio.file.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Maps the files opened through the LSP protocol to Files API models
 */
object LSPDocumentProvider : DocumentProvider<Path, Path> {
  /**
   * Insertion order is kept, so openedFiles and resolvePartialFileName see files in the order they
   * were opened.
   */
  private val documentMap = LinkedHashMap<URI, StringBuilder>()

  override suspend fun document(path: Path): Path {
    return path
  }

  override suspend fun text(document: Path): String {
    // For a document that is not open, the lookup gives null and toString produces the text "null"
    // instead of failing.
    return Strings.convertLineSeparators(documentMap[document.toUri()].toString())
  }

  object Edit : DocumentProvider.Edit<Path, Path> {
    override suspend fun setText(document: Path, text: String, range: DocumentProvider.DocumentRange?) {
      // getValue throws NoSuchElementException if the document was never opened.
      val contents = documentMap.getValue(document.toUri())
      // A null range replaces the whole text. Otherwise both positions are turned into offsets in
      // the current contents and that span is replaced.
      if (range == null) {
        contents.clear()
        contents.append(text)
      } else {
        contents.replace(
          Documents.toOffset(range.start, contents),
          Documents.toOffset(range.end, contents),
          text
        )
      }
    }
  }

  val openedFiles: Set<URI>
    get() = documentMap.keys

  @VisibleForTesting
  fun doExist(document: Path): Boolean {
    return documentMap.containsKey(document.toUri())
  }

  fun openDocument(document: Path, text: String) {
    documentMap[document.toUri()] = StringBuilder(text)
  }

  fun closeDocument(document: Path) {
    documentMap.remove(document.toUri())
  }

  /**
   * Matches a substring of the last path segment, so "Serv" finds .../MyService.kt. Returns the
   * first match in opening order, or null when nothing matches.
   */
  fun resolvePartialFileName(partialFileName: String): URI? {
    return documentMap.keys.firstOrNull { uri ->
      uri.path.substringAfterLast('/').contains(partialFileName)
    }
  }

  @VisibleForTesting
  fun clear() {
    documentMap.clear()
  }
}
