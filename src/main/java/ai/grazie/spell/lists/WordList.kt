package ai.grazie.spell.lists

import java.util.LinkedHashSet

interface WordList {
  /**
   * Returns true iff the list contains [word]
   */
  fun contains(word: String, caseSensitive: Boolean = true): Boolean

  /**
   * Returns a list of suggestions for the [word],
   * i.e. dictionary words that are similar to the given [word]
   */
  fun suggest(word: String): LinkedHashSet<String>

  /**
   * Returns true iff both [contains] and [suggest] produce reasonable output
   * for the provided [word].
   */
  fun isSuggestible(word: String): Boolean {
    // Doubles the last letter ("cat" -> "catt") and expects the word back; an empty word throws
    // from last().
    return this.contains(word) && word in this.suggest(word + word.last())
  }
}
