/*
 * Exposes files of an in-memory VirtualFileSystem as text documents, with each document identified
 * by its own VirtualPath. Reads decode the file bytes to text, and the inner edit class either
 * rewrites a whole file or splices new text into a line/column range before writing the bytes
 * back.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.memory.writeFile

public class VfsDocumentProvider(
    private val fs: VirtualFileSystem
) : DocumentProvider<VirtualPath, VirtualPath> {
    override suspend fun document(path: VirtualPath): VirtualPath? {
        // Returns the same path as the document handle only when a file exists there, so folders
        // and missing paths give null.
        return path.takeIf { fs.getFile(path) != null }
    }

    override suspend fun text(document: VirtualPath): CharSequence {
        // A missing file reads as empty text rather than failing.
        return fs.getFile(document)?.content?.decodeToString() ?: ""
    }

    public inner class VfsDocumentEdit : DocumentProvider.Edit<VirtualPath, VirtualPath> {
        override suspend fun setText(document: VirtualPath, text: String, range: DocumentProvider.DocumentRange?) {
            if (range == null) {
                fs.writeFile(document, text.encodeToByteArray())
            } else {
                // Range edits reread the current content, replace the chars from start up to end,
                // and write the whole file back.
                val currentText = text(document)
                val start = calculateOffset(currentText, range.start)
                val end = calculateOffset(currentText, range.end)

                val newText = currentText.subSequence(0, start).toString() +
                        text +
                        currentText.subSequence(end, currentText.length).toString()

                fs.writeFile(document, newText.encodeToByteArray())
            }
        }

        // Converts a line/column position into a character offset; falls back to the text length
        private fun calculateOffset(text: CharSequence, position: DocumentProvider.Position): Int {
            var currentLine = 0
            var currentColumn = 0

            for (i in text.indices) {
                // The match is tested before the current char is consumed, so a position at a line
                // start maps to the offset right after the preceding newline.
                if (currentLine == position.line && currentColumn == position.column) {
                    return i
                }

                if (text[i] == '\n') {
                    currentLine++
                    currentColumn = 0
                } else {
                    currentColumn++
                }
            }

            // A column past the end of its line never matches, because the column resets at each
            // newline, so such a position also ends here.
            return text.length
        }
    }
}
