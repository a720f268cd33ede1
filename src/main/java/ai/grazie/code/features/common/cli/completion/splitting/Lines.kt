/*
 * Offset helpers built on line structure. They map trimmed, non-blank lines to their bounds and
 * test whether an offset falls strictly inside one. They also skip line-break characters forward
 * or backward and check whether a '\n' separates two offsets.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.features.common.trimEnd
import ai.grazie.code.features.common.trimStart
import ai.grazie.code.files.model.Documents.isLineBreak
import ai.grazie.code.files.model.Documents.isNotBlank
import ai.grazie.code.files.model.Documents.lineRanges
import ai.grazie.code.files.model.TextRange

import java.util.TreeMap

import kotlin.math.max
import kotlin.math.min

// Maps the start offset of every non-blank trimmed line to its exclusive end offset
internal fun buildLineBounds(text: String): TreeMap<Int, Int> = text
    .lineRanges(false)
    .map { it.trimStart(text) }
    .map { it.trimEnd(text) }
    .filter { it.isNotBlank(text) }
    .associateTo(TreeMap()) { it.start to it.endExclusive }

/**
 * lowerEntry takes the line starting strictly before offset, so a line's own start counts as
 * outside: for line [4, 10), offsets 5 to 9 give true, while 4 and 10 give false.
 */
internal fun isInsideLine(offset: Int, bounds: TreeMap<Int, Int>): Boolean =
    bounds.lowerEntry(offset)?.let { offset < it.value } ?: false

internal fun advanceThroughLineBreaksIfEnabled(offset: Int, text: String, fastForwardNewlines: Boolean): Int =
    if (fastForwardNewlines) advanceThroughLineBreaks(offset, text)
    else offset

private fun advanceThroughLineBreaks(offset: Int, text: String): Int {
    var current = offset
    while (current < text.length && text[current].isLineBreak()) {
        current++
    }

    return current
}

/**
 * Stops at 0 and returns the offset just after the last non-line-break character before offset.
 */
internal fun advanceBackThroughLineBreaks(offset: Int, text: String): Int {
    var current = offset
    while (current > 0 && text[current - 1].isLineBreak()) {
        current--
    }

    return current
}

/**
 * Only '\n' is tested; the character at the larger offset is not examined, so equal offsets give
 * true.
 */
internal fun onTheSameLine(offset1: Int, offset2: Int, text: String): Boolean {
    for (i in min(offset1, offset2) until max(offset1, offset2)) {
        if (text[i] == '\n') return false
    }

    return true
}
