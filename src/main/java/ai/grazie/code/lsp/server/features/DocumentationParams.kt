package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange

/**
 * @param documentText -- the file content
 * @param selectedRange -- the range of selected text in [documentText]
 */
data class DocumentationParams(
    val documentText: CharSequence,
    val selectedRange: TextRange
)
