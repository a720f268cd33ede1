/*
 * Chooses one placement strategy from the text after the cursor and lazily yields each candidate
 * tagged with that strategy.
 */
package ai.grazie.code.lsp.server.features.completion

import ai.grazie.code.lsp.server.features.completion.BaseCompletionCase.Strategy
import kotlin.sequences.sequence

internal fun BaseCompletionCase.allAttempts(lineSuffix: String, completion: CharSequence, linePrefix: String) = sequence {
    // An empty suffix means the cursor is at the end of the line, so candidates are appended.
    if (lineSuffix.isEmpty()) {
        yieldAll(endOfLineCompletions(completion).map { Triple(it.first, it.second, Strategy.APPEND) })
    } else if (isSubSequence(lineSuffix, completion.trimEnd())) {
        yieldAll(
            replaceEndOfLineCompletions(completion.trimEnd(), lineSuffix.length)
                .map { Triple(it.first, it.second, Strategy.REPLACE) },
        )
    } else {
        yieldAll(middleOfLineCompletions(linePrefix, completion, lineSuffix).map { Triple(it.first, it.second, Strategy.INSERT) })
    }
}
