package ai.grazie.model.cloud.paging

import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

/**
 * Descriptor of a continuous location in an opaque sequence.
 *
 * @property size Size of a page.
 * @property startExclusive Start element (exclusive border).
 */
@SafeJsExport
@Serializable
data class IterablePage<T>(
    public val startExclusive: T?,
    public val size: Int
) {
    /**
     * A null start stays null, so a first page maps to a first page without calling transform.
     */
    public fun <E> map(transform: (T) -> E): IterablePage<E> = IterablePage(startExclusive?.let(transform), size)

    public companion object {
        // A null start marks the first page, with nothing before it to exclude.
        public fun <T> start(size: Int): IterablePage<T> = IterablePage(null, size)
    }
}
