/*
 * Holds one batch of values and turns its neighbour flags into page requests anchored on the
 * batch's edge values. The init check requires a non-empty list whenever either flag is true, so
 * nextPage and previousPage always find an anchor.
 */
package ai.grazie.model.cloud.paging

import kotlinx.serialization.Serializable

// a batch of elements, with flags telling whether neighbouring batches exist.
@Serializable
public data class IterableWithNeighbors<T>(
    public val values: List<T>,
    public val hasPrevious: Boolean,
    public val hasNext: Boolean
) : Iterable<T> {
    // Empty values cannot have neighbours.
    init {
        require(values.isNotEmpty() || !(hasPrevious || hasNext)) {
            "Empty values but `hasPrevious`/`hasNext` is true"
        }
    }

    public fun <E> map(transform: (T) -> E): IterableWithNeighbors<E> {
        return IterableWithNeighbors(values.map(transform), hasPrevious, hasNext)
    }

    public fun nextPage(size: Int): NavigablePage<T>? {
        if (!hasNext) return null
        // The last value is the anchor: values [a, b, c] with hasNext give a NEXT page from c of
        // the given size.
        return NavigablePage(checkNotNull(values.lastOrNull()) { "Current batch is empty" }, PageDirection.NEXT, size)
    }

    /**
     * Only the size of current is reused; its anchor and direction are ignored.
     */
    public fun nextPage(current: NavigablePage<T>): NavigablePage<T>? = nextPage(current.size)

    public fun previousPage(size: Int): NavigablePage<T>? {
        if (!hasPrevious) return null
        // This is the mirror of nextPage, anchored on the first value.
        return NavigablePage(checkNotNull(values.firstOrNull()) { "Current batch is empty" }, PageDirection.PREVIOUS, size)
    }

    public fun previousPage(current: NavigablePage<T>): NavigablePage<T>? = previousPage(current.size)

    override fun iterator(): Iterator<T> = values.iterator()

    public companion object {
        public fun <T> empty(): IterableWithNeighbors<T> = IterableWithNeighbors(emptyList(), hasPrevious = false, hasNext = false)
    }
}
