/*
 * Helpers for cut points. They turn a cut into a three-part split of a file's text and toggle a
 * JVM-wide flag for taking all cut points. They also pick a bounded random subset of distinct cuts
 * and order it by position. selectCutsAndSort runs selectCuts first, then sortCuts, using the file
 * configuration's limit and random source.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.DataHolder

import java.nio.file.Path

import kotlin.random.Random

val SPLITTING_END_STRATEGY_KEY = DataHolder.Key<SplittingEndStrategy>()

internal val SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY = DataHolder.Key<Boolean>()

val SINGLE_LINE_CUT_KEY = DataHolder.Key<Boolean>()

/**
 * Splits text into prefix [0, start), middle [start, endExclusive) and suffix; substring throws
 * unless 0 <= start <= endExclusive <= text length.
 */
fun CutPoint.toSplit(path: Path, text: String): Split = Split(
    file = path,
    type = type.id,
    end = get(SPLITTING_END_STRATEGY_KEY),
    parts = Split.Parts(text.substring(0, start), text.substring(start, endExclusive), text.substring(endExclusive, text.length)),
    postprocessing = postprocessing
)

/**
 * A one-element list returns its element without consuming the random source; an empty list gives
 * null.
 */
internal fun <T> List<T>.singleOrRandom(random: Random): T? = when (this.size) {
    1 -> first()
    else -> randomOrNull(random)
}

fun cutPoints(all: Boolean) {
    // The flag lives in a system property, so it is shared by all code in the JVM, and
    // allCutPoints tests only its presence.
    if (all) System.setProperty("CE_ALL_CUT_POINTS", true.toString())
    else System.clearProperty("CE_ALL_CUT_POINTS")
}

fun allCutPoints(): Boolean = System.getProperty("CE_ALL_CUT_POINTS") != null

fun <T> selectCuts(cuts: List<T>, numberOfSplits: Int, random: Random): List<T> {
    val distinct = cuts.distinct()

    // A negative limit means "keep every distinct cut"
    if (numberOfSplits < 0 || distinct.size <= numberOfSplits) return distinct

    // Example: five distinct cuts with a limit of 2 give two of them, picked by the shuffle.
    return distinct
        .asSequence()
        .shuffled(random)
        .take(numberOfSplits)
        .toList()
}

internal fun sortCuts(cuts: List<CutPoint>): List<CutPoint> =
    cuts.sortedWith(compareBy(CutPoint::start, CutPoint::endExclusive))

internal fun List<CutPoint>.selectCutsAndSort(configuration: SplittingConfiguration.File): List<CutPoint> =
    sortCuts(selectCuts(this, configuration.splitsPerFile, configuration.random))
