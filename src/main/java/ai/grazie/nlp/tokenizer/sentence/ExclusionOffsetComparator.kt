/*
 * Orders exclusions by ascending offset, so sorting puts earlier exclusions first.
 */
package ai.grazie.nlp.tokenizer.sentence

import ai.grazie.text.exclusions.Exclusion

import kotlin.comparisons.compareValues

class ExclusionOffsetComparator<T> : Comparator<Exclusion> {
    /**
     * Equal offsets compare as zero.
     */
    override fun compare(a: Exclusion, b: Exclusion): Int = compareValues(a.offset, b.offset)
}
