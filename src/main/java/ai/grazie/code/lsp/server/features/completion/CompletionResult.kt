package ai.grazie.code.lsp.server.features.completion

/**
 * A completion after post-processing: the text to insert at the caret, how many characters after
 * the caret it replaces, and the strategy that placed it.
 */
data class CompletionResult(val insertText: String, val strategy: BaseCompletionCase.Strategy, val replaceLength: Int = 0)
