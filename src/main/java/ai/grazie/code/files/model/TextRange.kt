package ai.grazie.code.files.model

/** Character offsets in a text, [start] inclusive and [endExclusive] exclusive. */
public data class TextRange(val start: Int, val endExclusive: Int) {
    /**
     * For an empty range such as TextRange(3, 3) this is 2, before start.
     */
    val endInclusive: Int get() = endExclusive - 1
}

public fun CharSequence.substring(range: TextRange): String = subSequence(range.start, range.endExclusive).toString()
