package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

/** Character offsets in a text, [start] inclusive and [endExclusive] exclusive. */
@Serializable
public data class TextRange(val start: Int, val endExclusive: Int) {
    val endInclusive: Int get() = endExclusive - 1
    val length: Int get() = endExclusive - start
}

public fun CharSequence.substring(range: TextRange): String = subSequence(range.start, range.endExclusive).toString()
