/*
 * Converts language scores into candidates normalized to sum to one and sorted by descending
 * probability, then ISO code; unite sums each language's probability across arrays before
 * renormalizing.
 */
package ai.grazie.detector.utils

import ai.grazie.detector.LanguageDetector
import ai.grazie.nlp.langs.Language
import ai.grazie.utils.toLinkedSet
import kotlin.sequences.sortedWith

/**
 * Ties in probability fall back to ascending ISO code.
 */
val candidateComparator: (LanguageDetector.Candidate, LanguageDetector.Candidate) -> Int = { f, s ->
  (s.probability compareTo f.probability).takeIf { it != 0 } ?: f.lang.iso compareTo s.lang.iso
}

/**
 * A zero total yields an empty map rather than dividing by zero; {A:1, B:3} becomes {A:0.25,
 * B:0.75}.
 */
fun Map<Language, Double>.normalize(): Map<Language, Double> = values.sum().takeIf { it != 0.0 }
  ?.let { mapValues { (_, probability) -> probability / it } } ?: emptyMap()

fun Map<Language, Double>.toDetected(): Array<LanguageDetector.Candidate> = normalize()
  .asSequence()
  .map { LanguageDetector.Candidate(it.key, it.value) }
  .sortedWith(Comparator(candidateComparator))
  .toLinkedSet()
  .toTypedArray()

fun Array<LanguageDetector.Candidate>.unite(vararg other: Array<LanguageDetector.Candidate>): LinkedHashSet<LanguageDetector.Candidate> {
  val map = HashMap<Language, Double>()

  // A language repeated in the receiver keeps only its last probability, unlike repeats in other,
  // which are summed.
  for ((lang, probability) in this) {
    map[lang] = probability
  }

  for (detected in other) for ((lang, probability) in detected) {
    map.merge(lang, probability) { p0, p1 -> p0 + p1 }
  }

  return map.normalize().asSequence()
    .map { LanguageDetector.Candidate(it.key, it.value) }
    .sortedWith(Comparator(candidateComparator))
    .toLinkedSet()
}

fun Iterable<LanguageDetector.Candidate>.toMap(): Map<Language, Double> = asSequence().map {
  it.lang to it.probability
}.toMap()
