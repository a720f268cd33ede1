/*
 * Reads split records, one JSON object per line, and for each split gathers context entries from
 * the strategy while the split's file temporarily holds only that split's prefix and suffix.
 * Entries can be sorted by path, are timed, and are turned into one JSON string per split. A split
 * that fails to collect is logged to stderr and reported as an empty, flagged entry, so later
 * splits still run. The writing overload streams this lazy sequence into the output file, so
 * collection happens as lines are written.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.SplitJson
import ai.grazie.code.features.common.cli.completion.splitting.toInternalObject
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.files.model.Language
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.bufferedWriter
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.text.Charsets.UTF_8
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlin.time.Duration
import kotlin.time.measureTimedValue

public class ContextCollector(public val language: Language, private val feature: LegacyContextCollectionStrategy<Path>) {
    /**
     * Each yielded string becomes one output line. Splits are processed only as the writer pulls
     * them, and the writer is closed by use even if a split's decoding throws.
     */
    public fun collectContexts(directory: Path, splits: Path, output: Path, sortContext: Boolean, contentLengthLimit: Int = -1, filesNumberLimit: Int = 10) {
        return output.bufferedWriter(UTF_8).use { bw ->
            collectContexts(directory, splits, sortContext, contentLengthLimit, filesNumberLimit).forEach {
                bw.appendLine(it)
            }
        }
    }

    /**
     * Nothing is read until the sequence is iterated, and each iteration opens the splits file
     * again.
     */
    public fun collectContexts(directory: Path, splits: Path, sortContext: Boolean, contentLengthLimit: Int = -1, filesNumberLimit: Int = 10): Sequence<String> {
        return sequence {
            Files.newBufferedReader(splits, UTF_8).use { br ->
                yieldAll(
                    br.lineSequence()
                        .map { Json.decodeFromString(SplitJson.serializer(), it) }
                        .map { toInternalObject(it, directory) }
                        .map {
                            println("Collecting context for ${it.path.absolutePathString()}")

                            try {
                                val timed = measureTimedValue {
                                    // A context entry whose path equals the split's own file makes
                                    // check throw, which the catch below turns into a failed,
                                    // empty entry.
                                    val context = collectSplitContext(it, filesNumberLimit)
                                        .onEach { context ->
                                            check(context.path != it.path) { "Original file should not leak to context" }
                                        }

                                    // Sorting by path gives a stable order that does not depend on
                                    // the order the strategy produces.
                                    if (sortContext) {
                                        return@measureTimedValue context
                                            .sortedBy { context -> context.path }
                                    }

                                    context
                                }

                                SplitAndContext(it, timed.value, timed.duration)
                            } catch (throwable: Throwable) {
                                // Any Throwable is caught here, so a failure is recorded as empty
                                // context with zero duration and the failure flag instead of
                                // ending the sequence.
                                System.err.println("Failed to collect context for ${it.path.absolutePathString()}: $throwable")
                                SplitAndContext(it, emptyList(), Duration.ZERO, true)
                            }
                        }
                        .map { split -> toJsonString(split, directory, language, contentLengthLimit) })
            }
        }
    }

    public fun collectSplitContext(split: Split, filesNumberLimit: Int = 10): List<CollectedContext<Path>> {
        val path = split.path
        val originalContent = path.readText()
        // The file temporarily holds only the split's prefix and suffix; its content is restored afterwards
        path.writeText(split.parts.prefix + split.parts.suffix)
        try {
            // The offset is the prefix length, the point where the suffix starts: a prefix of "ab"
            // and a suffix of "cd" give file text "abcd" and offset 2. At most filesNumberLimit
            // entries are taken, and runBlocking blocks the caller until the list is complete.
            return runBlocking { contexts(feature, path, split.parts.prefix.length).take(filesNumberLimit).toList() }
        } finally {
            // This runs in finally so the original text is written back even when collection
            // throws.
            path.writeText(originalContent)
        }
    }
}
