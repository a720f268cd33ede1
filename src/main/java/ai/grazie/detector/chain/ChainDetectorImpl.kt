/*
 * Works out the language of a string by running a chain of detectors in turn (rules, then word
 * lists, then n-grams) and returning the first result that names a language and survives the
 * checks placed after it. Each stage's result is collected into a linked set, and the reason for
 * each veto or skip is recorded as a text comment next to it. The companion factory loads
 * word-list, n-gram and Bloom-filter data for the configured languages that each component
 * supports. The same heuristics also serve `vetoes`, which judges a language that was chosen
 * elsewhere.
 */
package ai.grazie.detector.chain

import ai.grazie.detector.ChainLanguageDetector
import ai.grazie.detector.LanguageDetector
import ai.grazie.detector.heuristics.list.ListDetector
import ai.grazie.detector.heuristics.rule.RuleDetector
import ai.grazie.detector.heuristics.rule.RuleFilter
import ai.grazie.detector.ngram.NgramDetector
import ai.grazie.detector.ngram.WordBloomFilter
import ai.grazie.detector.utils.toMap
import ai.grazie.detector.utils.unite
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.langs.alphabet.Alphabet
import ai.grazie.utils.CollectionFactory
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.toLinkedSet
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import java.util.LinkedHashSet
import kotlin.math.ceil

/**
 * `blooms` only holds languages in `WordBloomFilter.supported`, so any lookup that uses `!!` must
 * be limited to those languages.
 */
@VisibleForTesting
internal class ChainDetectorImpl(
    private val languages: LinkedHashSet<Language>,
    private val rule: RuleDetector,
    private val list: ListDetector,
    private val filter: RuleFilter,
    private val ngram: NgramDetector,
    private val blooms: MutableMap<Language, WordBloomFilter>
) : ChainLanguageDetector<String>() {

    companion object {
        /**
         * Each component gets only the configured languages it supports. `ensureActive` runs
         * before each Bloom filter load, so a cancelled coroutine stops between languages instead
         * of loading all of them.
         */
        suspend fun create(languages: LinkedHashSet<Language>, loader: DataLoader): ChainLanguageDetector<String> {
            val rule = RuleDetector(languages)
            val list = ListDetector.create(languages.filter { it in ListDetector.supported }.toLinkedSet(), loader)
            val filter = RuleFilter(languages)
            val ngram = NgramDetector.create(languages.filter { it in NgramDetector.supported }, loader)
            val blooms = CollectionFactory.smallMemoryFootprintMap<Language, WordBloomFilter>(languages.count { it in WordBloomFilter.supported })
            for (lang in languages.filter { it in WordBloomFilter.supported }) {
                currentCoroutineContext().ensureActive()
                blooms[lang] = WordBloomFilter.load(lang, loader)
            }
            return ChainDetectorImpl(languages, rule, list, filter, ngram, blooms)
        }
    }

    /**
     * Each stage returns early once it is confident. Anything it leaves undecided falls through,
     * and a later stage's veto turns its result into unknown and adds a comment.
     */
    override fun detectWithDetails(input: String, isReliable: Boolean): CommentedChainDetectionResult {
        val all = LinkedHashSet<LanguageDetector.DetectionResult>()
        val comments = mutableListOf<String>()

        val text = TextCleaner.cleanText(input)
        // Integer division of the input length applies here. With a 100-char input, 19 cleaned
        // chars trip the check and 20 do not.
        if (hasTooLowDetectableFraction(text, input)) {
            comments.add("hasTooLowDetectableFraction")
            return CommentedChainDetectionResult(DetectionResult.unknown(LanguageDetector.Type.Rule), LinkedHashSet(), comments)
        }

        val words = text.wordsLower()
        val rulesDetection = rule.detect(words)
        all += rulesDetection
        if (rulesDetection.preferred != Language.UNKNOWN) {
            return CommentedChainDetectionResult(rulesDetection, all, comments)
        }

        var listDetection = list.detect(text, isReliable, words)
        all += listDetection
        if (listDetection.preferred != Language.UNKNOWN) {
            if (hasTooManyUnknownWords(words, listDetection.preferred)) {
                comments.add("Vetoed List ${listDetection.preferred} via hasTooManyUnknownWords")
                listDetection = DetectionResult.unknown(LanguageDetector.Type.List)
            }
        }
        if (listDetection.preferred != Language.UNKNOWN) {
            // A clear winner is returned. With top scores 0.7 and 0.55 the gap is 0.15 and the
            // list result is used. With 0.6 and 0.55 it is skipped and detection goes on to the
            // filter and n-grams.
            if (listDetection.detected.size > 1 && listDetection.detected[1].probability > 0.5) {
                val delta = listDetection.detected[0].probability - listDetection.detected[1].probability
                if (delta > 0.1) {
                    return CommentedChainDetectionResult(listDetection, all, comments)
                } else {
                    comments.add("Skipped List due to too similar top results for ${listDetection.detected[0].lang} and ${listDetection.detected[1].lang}")
                }
            } else {
                return CommentedChainDetectionResult(listDetection, all, comments)
            }
        }

        val ruleFiltering = filter.filter(words)
        // If the filter rules out every configured language, this returns the list result. That
        // result may be unknown or a skipped, ambiguous one.
        if (ruleFiltering.detected.none { it.lang in languages }) {
            return CommentedChainDetectionResult(listDetection, all, comments)
        }

        if (tooShortWordsForNaturalText(words)) {
            comments.add("tooShortWordsForNaturalText")
            // This early exit drops all stage results collected so far and returns an empty set.
            return CommentedChainDetectionResult(DetectionResult.unknown(LanguageDetector.Type.Rule), LinkedHashSet(), comments)
        }

        // The rule, list and filter candidates are merged into a prior for the n-gram stage.
        val prior = rulesDetection.detected.unite(listDetection.detected, ruleFiltering.detected).toList().toMap()
        var ngramDetection = ngram.detect(text, isReliable, prior)
        all += ngramDetection
        if (ngramDetection.preferred != Language.UNKNOWN) {
            // The mixed-language check runs only if the unknown-words check did not already veto.
            if (hasTooManyUnknownWords(words, ngramDetection.preferred)) {
                comments.add("Vetoed Ngram ${ngramDetection.preferred} via hasTooManyUnknownWords")
                ngramDetection = DetectionResult.unknown(LanguageDetector.Type.Ngram)
            } else if (isMixedLanguageText(text)) {
                comments.add("Vetoed Ngram ${ngramDetection.preferred} via isMixedLanguageText")
                ngramDetection = DetectionResult.unknown(LanguageDetector.Type.Ngram)
            }
        }
        return CommentedChainDetectionResult(ngramDetection, all, comments)
    }

    /**
     * An empty list also counts as too short, because `all` holds on no elements. With 7 words the
     * bound is 4*7/5 = 5, so five or more words of at most 2 chars give true.
     */
    private fun tooShortWordsForNaturalText(words: List<String>): Boolean {
        if (words.all { it.length == 1 }) return true
        if (words.size > 5) {
            if (words.count { it.length <= 2 } >= 4 * words.size / 5) return true
        }
        return false
    }

    /**
     * Cleaned text shorter than a fifth of the raw input means too little of it can be detected.
     */
    private fun hasTooLowDetectableFraction(text: CharSequence, input: String) = text.length < input.length / 5

    /**
     * Only words containing a character of the language's alphabet are considered, and none at all
     * is a veto. A language without a Bloom filter is never vetoed. A word counts as unknown if it
     * has at most 10 chars, is absent from the filter and is not a likely typo. Distinct unknowns
     * are divided by the count of all words, so 4 unknowns in 20 words (0.2) veto, while 3 (0.15)
     * do not.
     */
    private fun hasTooManyUnknownWords(words: List<String>, language: Language): Boolean {
        val nativeWords = words.filter { language.alphabet.matchAny(it) }
        if (nativeWords.isEmpty()) return true

        val bloom = blooms[language] ?: return false

        val unknowns = nativeWords.filter {
            it.length <= 10 && !bloom.mayContain(it) && !list.mayBeTypo(language, it)
        }

        return unknowns.distinct().size / words.size.toDouble() > 0.15
    }

    /**
     * Unlike the check above, the whole word must fit the alphabet here.
     */
    private fun recognizedByLanguage(word: String, lang: Language): Boolean = lang.alphabet.matchEntire(word) && (blooms[lang]!!.mayContain(word) || list.mayBeTypo(lang, word))

    private fun isOnlyRecognizedByLanguage(word: String, lang: Language): Boolean {
        val otherLanguages = languages.filter { it != lang && it in WordBloomFilter.supported }
        return recognizedByLanguage(word, lang) && otherLanguages.none { recognizedByLanguage(word, it) }
    }

    /**
     * Only words of at most 10 chars are used. Each language is credited with words that only it
     * recognizes, and it must have more than ceil(10% of the words). With 25 words it needs at
     * least 4 such words. Two or more qualifying languages mean mixed text.
     */
    private fun isMixedLanguageText(text: CharSequence): Boolean {
        val words = text.wordsLower().filter { it.length <= 10 }
        // From here on this local name hides the `languages` property.
        val languages = languages
            .filter { it in WordBloomFilter.supported }
            .associateWith { language -> words.count { isOnlyRecognizedByLanguage(it, language) } }
            .filter { it.value != 0 }
            .filter { it.value > ceil(words.size * 0.1).toInt() }
        return languages.size > 1
    }

    /**
     * Once the text is not blank, splitting yields at least one word, so `first()` below has an
     * element. A text made of one repeated word is vetoed unless that word is in the detected
     * language's list.
     */
    override fun vetoes(input: String, detected: Language): Boolean {
        val text = TextCleaner.cleanText(input)

        if (text.isBlank()) return true

        val words = text.wordsLower()

        return (hasTooLowDetectableFraction(text, input)
            || tooShortWordsForNaturalText(words)
            || hasTooManyUnknownWords(words, detected)
            || hasMixedAlphabetGroups(text, detected)
            || hasTooManyWordsFrequentInAnotherLanguage(words, detected)
        ) || if (words.distinct().size > 1) {
            false
        } else {
            !list.contains(detected, words.first())
        }
    }

    /**
     * Only languages sharing the detected alphabet group and having word lists compete. For
     * example, a rival covering 0.8 of the words against 0.5 for the detected language wins (0.3 >
     * 0.25). The detected language's coverage is recomputed for each rival.
     */
    private fun hasTooManyWordsFrequentInAnotherLanguage(words: List<String>, detected: Language): Boolean {
        if (words.isEmpty()) return false
        if (detected !in ListDetector.supported) return false

        return languages
            .filter { it != detected && it.alphabet.group == detected.alphabet.group && it in ListDetector.supported }
            .any {
                val detectedScore = coverage(words, detected)
                val otherScore = coverage(words, it)
                otherScore > 0.6 && otherScore - detectedScore > 0.25
            }
    }

    /**
     * This is the fraction of words found in the language's list. The caller guarantees the word
     * list is not empty.
     */
    private fun coverage(words: List<String>, language: Language): Double {
        return words.count { list.contains(language, it) } / words.size.toDouble()
    }

    /**
     * A letter or digit is bad only if the detected group rejects it and some other group accepts
     * it. Characters that no group accepts are counted but never bad. For example, 4 bad out of 12
     * gives 0.33, which is a veto.
     */
    private fun hasMixedAlphabetGroups(text: CharSequence, detected: Language): Boolean {
        val alphabetGroup = detected.alphabet.group
        var chars = 0
        var bad = 0
        for (char in text) {
            if (!char.isWhitespace() && char.isLetterOrDigit()) {
                chars++
                if (!alphabetGroup.acceptableChar(char) && Alphabet.Group.all.any { it != alphabetGroup && it.acceptableChar(char) }) {
                    bad++
                }
            }
        }
        if (chars == 0) return false
        return bad.toDouble() / chars > 0.25
    }

    /**
     * Only plain spaces split words, so tabs or newlines stay inside tokens.
     */
    private fun CharSequence.wordsLower(): List<String> = split(" ").filter { it.isNotBlank() }.map { it.lowercase() }

    class CommentedChainDetectionResult internal constructor(result: DetectionResult, all: LinkedHashSet<DetectionResult>, val comments: List<String>) : ChainDetectionResult(result, all) {
        /**
         * The copy keeps the earlier results and comments and adds the replacement result to the
         * set.
         */
        override fun withResult(newResult: DetectionResult): ChainDetectionResult = CommentedChainDetectionResult(newResult, LinkedHashSet(all).apply { add(newResult) }, comments)
    }
}
