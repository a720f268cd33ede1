/*
 * Detects a text's language by scoring its character trigrams against per-language frequency
 * profiles. create reads one profile per language through the DataLoader, turns each relative
 * frequency into a smoothed log probability and keeps them in one map keyed by trigram, with
 * UNKNOWN appended as the last language. detect extracts trigrams from the input and counts them.
 * It then adds each language's evidence to the log of its prior weight and applies softmax.
 * Languages above chance become sorted candidates, and the top one is reported only if it clears
 * its probability threshold.
 */
package ai.grazie.detector.ngram

import ai.grazie.detector.LanguageDetector
import ai.grazie.detector.utils.candidateComparator
import ai.grazie.detector.utils.normalize
import ai.grazie.detector.utils.collections.array.OneOptimizedFloatArray
import ai.grazie.detector.utils.collections.array.OptimizedFloatArray
import ai.grazie.nlp.langs.Language
import ai.grazie.nlp.tokenizer.word.StandardWordTokenizer
import ai.grazie.utils.CollectionFactory
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.toLinkedSet
import kotlin.math.exp
import kotlin.math.ln
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Index i of each array in probabilities and of smoothingWeights refers to languages[i]; the last
 * index is UNKNOWN, which has a smoothing weight but no trigram entries.
 */
internal class NgramDetector private constructor(
  private val probabilities: Map<String, OptimizedFloatArray>,
  avgProbability: Float,
  private val languages: List<Language>,
  private val smoothingWeights: DoubleArray
) : LanguageDetector<CharSequence>() {
  /**
   * Log of the baseline probability a language gives to a trigram that its profile does not list.
   */
  private val logSmoothingWeights = DoubleArray(languages.size) { ln(smoothingWeights[it]) }
  /**
   * Added to UNKNOWN once per occurrence of a trigram absent from every profile, so UNKNOWN scores
   * such a trigram as ln(smoothing + average probability) while real languages score it at only
   * the shared smoothing baseline.
   */
  private val unknownEvidenceBoost = ln(smoothingWeights[languages.lastIndex] + avgProbability) - logSmoothingWeights[languages.lastIndex]

  companion object {
    private const val PROBABILITY_THRESHOLD = 0.92
    // Effective number of observed trigrams used to softly override the prior; the evidence is
    // scaled to this mass regardless of the text length
    private const val EVIDENCE_MASS = 60.0
    // Per-language overrides of PROBABILITY_THRESHOLD
    private val langProbThresholds = mapOf(
      Language.BELARUSIAN to 0.9504,
      Language.RUSSIAN to 0.9328,
      Language.SPANISH to 0.86,
      Language.PORTUGUESE to 0.86,
    )

    val supported = Language.all
      .filterNot { it in setOf(Language.CHINESE, Language.JAPANESE, Language.KOREAN, Language.GREEK, Language.TAMIL, Language.KHMER) }

    suspend fun create(languages: List<Language>, loader: DataLoader): NgramDetector {
      require(languages.isNotEmpty()) { "Languages should be non-empty" }
      require(!languages.contains(Language.UNKNOWN)) { "UNKNOWN language should not be passed to NgramDetector" }

      val profiles = languages.map { readProfile(loader, it) }

      // Per-language smoothing is derived from its own frequency floor; the extra last weight
      // (for UNKNOWN) is their average
      val smoothingWeights = (profiles.map { it.smoothing } + profiles.map { it.smoothing }.average()).toDoubleArray()

      // One weight per language plus one for UNKNOWN; getOrNull returns null on that last index,
      // so it falls back to 1.
      val languageWeights = FloatArray(languages.size + 1) { minorityLanguageWeights[languages.getOrNull(it)] ?: 1f }
      val probabilities = CollectionFactory.smallMemoryFootprintMap<OptimizedFloatArray>()
      var sum = 0.0
      var total = 0
      profiles.forEachIndexed { index, profile ->
        profile.trigrams.forEach { (trigram, frequency) ->
          val p = (frequency.toFloat() / profile.total)
          total += 1
          sum += p

          // The probability is weighted per language to bound the evidence that a single trigram can bring
          val logP = ln(smoothingWeights[index] + p * languageWeights[index]).toFloat()

          // The first language to list a trigram creates its array; later languages call set, and
          // the result is stored back when it is not equal to the stored array.
          val array = probabilities[trigram]?.set(index, logP, profiles.size.toByte()) ?: OneOptimizedFloatArray(index, logP)

          if (array != probabilities[trigram]) {
            probabilities[trigram] = array
          }
        }
      }
      return NgramDetector(probabilities, (sum / total).toFloat(), languages + Language.UNKNOWN, smoothingWeights)
    }

    // Underweight trigrams from these languages
    private val minorityLanguageWeights = mapOf(Language.ASTURIAN to 0.98f, Language.GALICIAN to 0.96f)

    private class Profile(val trigrams: Map<String, Int>, val total: Long, minFrequency: Int) {
      // Half of the relative minimal frequency of the profile
      val smoothing: Double = minFrequency / 2.0 / total.toDouble()
    }

    private suspend fun readProfile(loader: DataLoader, lang: Language): Profile {
      // Checks for cancellation before loading each language's profile.
      currentCoroutineContext().ensureActive()
      val trigrams = CollectionFactory.smallMemoryFootprintIntValueMap()
      var total = 0L
      var minFrequency = Int.MAX_VALUE
      val input = loader.text(DataLoader.Path("ngrams", lang.iso.name.lowercase()))
      // Lines have the form trigram:count; a key that is not three characters long, or counts that
      // sum to zero, fail with IllegalArgumentException.
      for (line in input.lines()) {
        if (line.isBlank()) continue
        val trigram = line.take(line.indexOf(':'))
        require(trigram.length == 3) { "Invalid trigram: '$trigram'" }
        val frequency = line.substring(line.indexOf(':') + 1).toInt()
        trigrams[trigram] = frequency
        total += frequency
        minFrequency = minOf(minFrequency, frequency)
      }
      require(total > 0) { "Empty ngram profile for $lang" }
      return Profile(trigrams, total, minFrequency)
    }

    /**
     * Pads the input with a space on each side and keeps every three-character window whose middle
     * character is not a space. For "ab c" the padded " ab c " yields " ab", "ab " and " c "; an
     * empty input yields nothing.
     */
    internal fun extractTrigrams(input: CharSequence): List<String> {
      if (input.isEmpty()) {
        return emptyList()
      }
      val trigrams = mutableListOf<String>()
      val effectiveInput = " $input "
      (0..effectiveInput.length - 3).forEach { i ->
        if (effectiveInput[i + 1] != ' ') {
          trigrams.add(effectiveInput.substring(i, i + 3))
        }
      }
      return trigrams
    }
  }

  private fun hasTooFewDistinctWords(input: CharSequence): Boolean {
    // languages counts UNKNOWN, so the check applies only with at least three real languages and
    // needs four distinct words to pass.
    return languages.size > 3 && StandardWordTokenizer.words(input.toString()).toLinkedSet().size < 4
  }

  override fun detect(input: CharSequence, isReliable: Boolean): LanguageDetector.DetectionResult {
    // Equal weights for every language, UNKNOWN included.
    val probs = languages.associateWith { 1.0 }.normalize()
    return detect(input, isReliable, probs)
  }

  fun detect(input: CharSequence, isReliable: Boolean, weights: Map<Language, Double>): LanguageDetector.DetectionResult {
    // A reliable request with fewer than four distinct words is answered UNKNOWN with no
    // candidates before any scoring.
    if (isReliable && hasTooFewDistinctWords(input)) {
      return LanguageDetector.DetectionResult.unknown(LanguageDetector.Type.Ngram)
    }

    require(weights.values.all { it >= 0.0 }) { "Weights should be >= 0" }

    val probs = calculateProbabilities(input, weights)
    // No trigrams or an all-zero prior gives null and so an empty candidate list.
    val candidates = probs?.toCandidates().orEmpty()

    val candidate = candidates.firstOrNull()
    // For example, a Spanish top candidate at 0.88 passes its 0.86 threshold, while French at 0.88
    // misses the default 0.92, so UNKNOWN is reported with the candidates kept.
    val detected = candidate?.takeIf { it.probability >= (langProbThresholds[it.lang] ?: PROBABILITY_THRESHOLD) }?.lang
    return LanguageDetector.DetectionResult(LanguageDetector.Type.Ngram, detected ?: Language.UNKNOWN, candidates.toTypedArray())
  }

  private fun calculateProbabilities(text: CharSequence, weights: Map<Language, Double>): DoubleArray? {
    val trigrams = extractTrigrams(text)
    if (trigrams.isEmpty()) {
      return null
    }

    val prior = normalizedPrior(weights)
    if (prior.all { it == 0.0 }) {
      return null
    }

    // Counts repeats so compareWithProfiles scores each distinct trigram once, multiplied by its
    // count.
    val profile = LinkedHashMap<String, Int>()
    for (trigram in trigrams) {
      profile[trigram] = (profile[trigram] ?: 0) + 1
    }
    return compareWithProfiles(profile, trigrams.size, prior)
  }

  private fun compareWithProfiles(profile: Map<String, Int>, totalTrigrams: Int, prior: DoubleArray): DoubleArray {
    // How much each language prefers the profile's trigrams over its smoothing baseline
    val corrections = DoubleArray(languages.size)
    // Trigrams missing from all profiles carry one common evidence term shared by all languages
    var unknownTrigrams = 0
    for ((trigram, frequency) in profile) {
      val probabilities = probabilities[trigram]
      if (probabilities == null) {
        unknownTrigrams += frequency
        corrections[languages.lastIndex] += frequency * unknownEvidenceBoost
        continue
      }

      for (i in 0..<languages.lastIndex) {
        val evidence = probabilities[i]
        // A zero entry is skipped, leaving that language at its smoothing baseline for this
        // trigram.
        if (evidence != 0f) {
          corrections[i] += frequency * (evidence - logSmoothingWeights[i])
        }
      }
    }

    // Every language scores unknown trigrams at UNKNOWN's baseline and profiled ones at its own
    // baseline, with corrections lifting the trigrams it lists.
    val baseEvidence = unknownTrigrams * logSmoothingWeights[languages.lastIndex]
    val profiled = totalTrigrams - unknownTrigrams
    // Scales the evidence to EVIDENCE_MASS trigrams: 120 trigrams give a scale of 0.5, 30 give 2.
    val evidenceScale = EVIDENCE_MASS / totalTrigrams

    val logs = DoubleArray(languages.size) {
      // A zero prior excludes the language with negative infinity, so softmax gives it exactly
      // zero.
      if (prior[it] == 0.0) Double.NEGATIVE_INFINITY else ln(prior[it]) + evidenceScale * (baseEvidence + profiled * logSmoothingWeights[it] + corrections[it])
    }
    return softmax(logs)
  }

  private fun softmax(scores: DoubleArray): DoubleArray {
    // Subtracting the maximum keeps exp from overflowing; if every score is negative infinity, all
    // languages are excluded and zeros are returned.
    val max = scores.max()
    if (max == Double.NEGATIVE_INFINITY) {
      return DoubleArray(scores.size)
    }
    val exps = DoubleArray(scores.size) { exp(scores[it] - max) }
    val sum = exps.sum()
    for (i in exps.indices) {
      exps[i] /= sum
    }
    return exps
  }

  private fun DoubleArray.toCandidates(): List<LanguageDetector.Candidate> {
    // Keep only languages scoring above chance
    val avgProb = 1.0 / languages.size
    return indices.mapNotNull { index ->
      val probability = this[index]
      if (probability > avgProb) {
        LanguageDetector.Candidate(languages[index], probability)
      } else null
    }.sortedWith { first, second -> candidateComparator(first, second) }
  }

  private fun normalizedPrior(weights: Map<Language, Double>): DoubleArray {
    // An empty map gives an all-zero prior, which makes calculateProbabilities return null.
    if (weights.isEmpty()) {
      return DoubleArray(languages.size)
    }
    // If any language, UNKNOWN included, lacks a weight, UNKNOWN gets the average weight, or 1
    // when that average is 0; other missing languages get 0.
    val fixedWeights = if (languages.any { it !in weights }) {
      weights + (Language.UNKNOWN to (weights.values.average().takeUnless { it == 0.0 } ?: 1.0))
    } else {
      weights
    }.normalize()

    return DoubleArray(languages.size) { fixedWeights[languages[it]] ?: 0.0 }
  }
}
