/*
 * Decides whether a German word missing from the dictionary can still be accepted as a compound of
 * dictionary words. isNonDictCompound splits the word with one combined regex, mostly at
 * zero-width positions, and drops empty pieces. It decides from the last piece whether the word
 * may be all lowercase (adjective) or must be capitalized (noun). It then normalizes the case of
 * each piece and checks every piece against the dictionary and the noun, verb and adjective
 * heuristics. All word knowledge comes from the injected isInDictionary function.
 */
package ai.grazie.spell

import ai.grazie.utils.capitalize
import ai.grazie.utils.isLowercase

internal class GermanCompoundChecker(val isInDictionary: (String) -> Boolean) {
    private fun looksLikeNoun(word: String): Boolean {
        // A word counts as noun-like if its genitive form with "s" or "es" is in the dictionary.
        return isInDictionary(word + "s") || isInDictionary(word + "es")
    }

    private fun looksLikeVerb(word: String): Boolean {
        // A word is verb-like in three cases: a "te" past form whose "st" form and "en" infinitive
        // both exist; a "t" form whose stem takes "st" and "en"; or a non-noun whose "en" and "et"
        // forms exist.
        return word.endsWith("te") && isInDictionary(word + "st") && isInDictionary(word.dropLast(2) + "en") ||
                word.endsWith("t") && isInDictionary(word.dropLast(1) + "st") && isInDictionary(word.dropLast(1) + "en") ||
                !looksLikeNoun(word) && isInDictionary(word + "en") && isInDictionary(word + "et")
    }

    private fun looksLikeAdjective(word: String): Boolean {
        // A word is adjective-like if one of its inflected forms is found, e.g. "großen" matches
        // adjRegex and "großem" is looked up.
        return word.endsWith("e") && isInDictionary(word + "m") ||
                (adjRegex.matches(word) && isInDictionary(word.dropLast(1) + "m")) ||
                (word.endsWith("em") && isInDictionary(word.dropLast(1) + "n")) ||
                (isInDictionary(word + "em") && isInDictionary(word + "e"))
    }


    fun isNonDictCompound(word: String): Boolean {
        // reject words with capital letters after the first one
        if (!word.substring(1).isLowercase()) {
            return false
        }

        // Only the S_SUFFIX_COMPOUNDS alternative consumes a character, so a linking "s"
        // disappears from the pieces. Every other split point is zero-width.
        var parts = compoundSplitRegex.split(word).filter { it != "" }
        val shouldBeLowercase = looksLikeAdjective(parts.last())
        // If the last piece is not adjective-like, the compound is read as a noun, and a fully
        // lowercase spelling is rejected.
        if (!shouldBeLowercase && word.isLowercase()) {
            return false
        }

        parts = parts.map {
            // Pieces are compared to the last one by value, so an earlier piece equal to the last
            // one is cased the same way.
            if (it == parts.last() && shouldBeLowercase) it.lowercase() else it.lowercase().capitalize()
        }

        // A word that yields a single piece is never accepted here.
        if (parts.size > 1) {
            val allValid = parts.all {
                it.length > 3 &&
                        isInDictionary(it) &&
                        !blackList.contains(it.lowercase()) &&
                        (it == parts.last() || !it.endsWith("enden")) &&
                        (it == parts.first() || !looksLikeVerb(it))
            }
            if (allValid) {
                return true
            }
        }

        return false
    }

    companion object {
        // Fugenlaut "s" after typical noun endings
        private const val S_ENDINGS = "([hk]eit|schaft|tät|ung|um|ion|fahrt)"
        /**
         * The linking "s" is matched itself. For example, "Zeitungsartikel" splits into "Zeitung"
         * and "artikel", because "ung" comes before the "s", no "ch" follows it, and "artikel" has
         * at least five letters.
         */
        private const val S_SUFFIX_COMPOUNDS = "(?<=$S_ENDINGS)s(?!ch)(?=.{5,})"

        /**
         * Zero-width splits follow "enten", "aten" or "ing" when at least four characters remain.
         * They also fall after "us" (not "aus") at index six or later, when a listed consonant and
         * at least three more characters follow.
         */
        private const val NO_S_SUFFIX_COMPOUNDS = "(?<=(en|a)ten|ing)(?=.{4,})|(?<=[^a]us)(?<=.{6})(?=[jwrdfgklzxvbnm].{3,})"

        // Find compounds with inner prefixes that look like words
        private const val INNER_PREFIX = "(?<=.{5})(?<![hrtpsdfgkljzxcvbnm]e)(?=(auf|aus|ein|gegen|nach|unter|über|vor).{2,})"

        // split inside runs of three equal letters
        private const val THREE_SAME_LETTERS = "(?<=ff)(?<=.{5})(?=f.{3,})|(?<=pp)(?<=.{5})(?=p.{3,})|(?<=tt)(?<=.{5})(?=t.{3,})|(?<=nn)(?<=.{5})(?=n.{3,})|(?<=ll)(?<=.{5})(?=l.{3,})|(?<=mm)(?<=.{5})(?=m.{3,})|(?<=rr)(?<=.{5})(?=r.{3,})|(?<=ss)(?<=.{5})(?=s.{3,})|(?<=ß)(?<=.{5})(?=s.{3,})"

        private const val NO_S_AFTER_EXCEPTIONS = "[Mm]ilitärs|[Hh]eimatlande?s"
        private const val NO_S_BEFORE_EXCEPTIONS = "reich|laden"
        // more or less unlikely Fugenlaute, e.g. Weinsdorf
        private const val UNLIKELY_COMBINATIONS =
            "(?<=s)(?<=.{4})(?=sch.{2,})" + "|" +
                    "(?<=l)(?<=.{5})(?=h.{4,})" + "|" +
                    "(?<=[pjwrdfgklzxvbnmt]s)(?<=.{5})(?<!$NO_S_AFTER_EXCEPTIONS)(?!$NO_S_BEFORE_EXCEPTIONS)(?=[jwrdfgklzxvbnm].{4,})"

        /**
         * "Schifffahrt" splits into "Schiff" and "fahrt" through the THREE_SAME_LETTERS
         * alternative.
         */
        private val compoundSplitRegex = Regex("$NO_S_SUFFIX_COMPOUNDS|$INNER_PREFIX|$S_SUFFIX_COMPOUNDS|$UNLIKELY_COMBINATIONS|$THREE_SAME_LETTERS")

        private val adjRegex = Regex(".+e[nsr]")

        /**
         * Entries are lowercase, and pieces are lowercased before the lookup.
         */
        private val blackList = listOf("rabat", "telle", "nivo", "selbs", "pairs", "wessen")
    }
}
