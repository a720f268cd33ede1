package ai.grazie.nlp.encoder.starcoder

/**
 * Measures code in tokens of the completion model, to fit prefix and suffix into its budget.
 * The model's vocabulary is not here: tokens are approximated as runs of whitespace, single
 * punctuation marks and pieces of at most four word characters.
 */
class StarCoderTextEncoder {
    /**
     * "return" counts as two tokens, "retu" and "rn".
     */
    private val token = Regex("\\s+|\\w{1,4}|[^\\w\\s]")

    /** The longest end of [text] that holds at most [maxTokens] tokens. */
    fun takeLastTokens(text: String, maxTokens: Int): String {
        val starts = token.findAll(text).map { it.range.first }.toList()
        // "foo(bar)" has token starts 0, 3, 4, 7; two tokens keep "bar)".
        return if (starts.size <= maxTokens) text else text.substring(starts[starts.size - maxTokens])
    }

    /** The longest start of [text] that holds at most [maxTokens] tokens. */
    fun takeFirstTokens(text: String, maxTokens: Int): String {
        val ends = token.findAll(text).map { it.range.last + 1 }.toList()
        // Same text, ends 3, 4, 7, 8; two tokens keep "foo(".
        return if (ends.size <= maxTokens) text else text.substring(0, ends[maxTokens - 1])
    }
}
