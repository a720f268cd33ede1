/*
 * Declares one documentation entry point that gets the request, a uuid string and a callback for
 * starting code generation.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.TextRange

import java.nio.file.Path
import java.util.concurrent.CompletableFuture

interface DocumentationSupportHandler {
    fun document(
        params: CodeDocumentParams,
        uuid: String,
        startCodeGeneration: (Path, TextRange, String, Boolean) -> Unit
    ): CompletableFuture<CodeDocumentResponse>
}
