/*
 * Randomly applies a processor to a seeded fraction of splits, tagging those splits with the
 * strategy id, and finds the JSONL split files under a directory.
 */
package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.walk
import kotlin.random.Random
import kotlin.sequences.Sequence
import kotlin.sequences.filter
import kotlin.sequences.map

fun processSplits(
    splits: Sequence<Split>,
    strategy: SplitProcessingStrategy,
    processor: SplitProcessor,
    fraction: Double,
    seed: Int = 0,
): Sequence<Split> {
    val random = Random(seed)
    return splits.map {
        // One draw per split, in sequence order, so the same seed and order pick the same splits.
        val randomDouble = random.nextDouble()

        // A split is processed when its draw is below fraction: 0.3 processes about 30%, 0 none, 1
        // all.
        if (randomDouble >= fraction) {
            it
        } else {
            processor.process(it).copy(strategyId = strategy.id)
        }
    }
}

fun selectSplitFiles(inputDirectory: Path): Sequence<Path> =
    inputDirectory.walk().filter { it.extension == "jsonl" }
