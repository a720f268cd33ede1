/*
 * Applies a FilePatch by splitting the content and the patch text into word and separator tokens,
 * then matching the patch's original text token by token. tryApply tokenizes the text, finds the
 * first run of tokens that matches using the strategy's matcher, and splices in the replacement
 * with TokenList.replace. The three companion instances differ only in that matcher: ignoring
 * case, treating any two blank tokens as equal, or both.
 */
package ai.grazie.code.features.edit.patch.applier

import ai.grazie.code.features.edit.patch.FilePatch
import ai.grazie.nlp.utils.length

public class TokenApplyStrategy private constructor(
  private val matcher: (Token, Token) -> Boolean
) : FilePatchApplier() {

  /**
   * Returns null when the original tokens are not found; a rewrite returns the replacement without
   * reading content, and a patch of any other kind leaves content unchanged.
   */
  public override fun tryApply(content: String, patch: FilePatch): String? {
    val tokens = TokenList(tokenize(content))

    return when {
      patch.isDelete -> {
        val toDelete = TokenList(tokenize(patch.original))
        val diff = tokens.find(toDelete, matcher) ?: return null

        tokens.replace(diff, TokenList(emptyList())).text
      }
      patch.isReplace -> {
        val original = TokenList(tokenize(patch.original))
        val diff = tokens.find(original, matcher) ?: return null
        val replacement = TokenList(tokenize(patch.replacement))

        tokens.replace(diff, replacement).text
      }
      patch.isRewrite -> patch.replacement
      else -> content
    }
  }

  public data class TokenList(val tokens: List<Token>) {
    val length = tokens.sumOf { it.length }
    val text = tokens.joinToString("") { it.content }

    fun subList(range: IntRange) = TokenList(tokens.subList(range.first, range.last + 1))

    fun find(
      other: TokenList,
      equals: (Token, Token) -> Boolean = { fst, snd -> fst.content == snd.content }
    ): IntRange? {
      // If other has more tokens than this, the range is empty and the result is null; the
      // leftmost match wins.
      for (i in 0..this.tokens.size - other.tokens.size) {
        var found = true

        for (j in other.tokens.indices) {
          if (!equals(this.tokens[i + j], other.tokens[j])) {
            found = false
            break
          }
        }

        if (found) {
          return i..<(i + other.tokens.size)
        }
      }
      return null
    }

    /**
     * The range holds inclusive token indices as returned by find; copied tokens keep their old
     * ranges, and text is built only from content.
     */
    fun replace(range: IntRange, replacement: TokenList) : TokenList {
      val newTokens = this.tokens.subList(0, range.first) +
          replacement.tokens +
          this.tokens.subList(range.last + 1, this.tokens.size)

      return TokenList(newTokens)
    }
  }

  public data class Token(val content: String, val range: IntRange) {
    val isWhitespace = content.isBlank()
    val length = range.length
  }

  public companion object {
    public val CaseInsensitive: TokenApplyStrategy = TokenApplyStrategy { fst, snd ->
      fst.content.equals(snd.content, ignoreCase = true)
    }

    /**
     * Any two blank tokens match, so "a  b", tokenized as "a", "  ", "b", matches "a b" even
     * though the whitespace runs differ in width.
     */
    public val WhitespaceIgnoring: TokenApplyStrategy = TokenApplyStrategy { fst, snd ->
      if (fst.isWhitespace && snd.isWhitespace) true
      else fst.content == snd.content
    }

    public val CaseInsensitiveAndWhitespaceIgnoring: TokenApplyStrategy = TokenApplyStrategy { fst, snd ->
      if (fst.isWhitespace && snd.isWhitespace) true
      else fst.content.equals(snd.content, true)
    }

    // Splits the text into alternating content and separator tokens, dropping empty ones.
    internal fun tokenize(text: String, separatorPattern: Regex = Regex("""\s+|\b""")): List<Token> {
      val tokens = mutableListOf<Token>()
      var position = 0

      for (separator in separatorPattern.findAll(text)) {
        tokens.add(Token(text.substring(position, separator.range.first), position..<separator.range.first))
        tokens.add(Token(separator.value, separator.range))
        position = separator.range.last + 1
      }

      if (position < text.length) {
        tokens.add(Token(text.substring(position), position..<text.length))
      }

      // Zero-width \b matches add empty tokens; dropping them leaves only real text.
      return tokens.filterNot { it.range.isEmpty() }
    }
  }
}
