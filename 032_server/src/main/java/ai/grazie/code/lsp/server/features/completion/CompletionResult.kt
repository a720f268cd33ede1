package ai.grazie.code.lsp.server.features.completion

/** A completion after post-processing: the text to insert and the strategy that placed it. */
data class CompletionResult(val insertText: String, val strategy: String)
