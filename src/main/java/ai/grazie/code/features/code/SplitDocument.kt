package ai.grazie.code.features.code

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.TextRange

/** The text of the document at [path] split at [range]; null when there is no such document. */
internal suspend fun <Path, Document> splitDocument(
    documentProvider: DocumentProvider<Path, Document>,
    path: Path,
    range: TextRange,
): DocumentParts? {
    // range must satisfy 0 <= start <= endExclusive <= text length; otherwise substring throws
    // IndexOutOfBoundsException.
    val text = Documents.textByPath(documentProvider, path) ?: return null
    return DocumentParts(
        text.substring(0, range.start),
        text.substring(range.start, range.endExclusive),
        text.substring(range.endExclusive),
    )
}
