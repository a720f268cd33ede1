package ai.grazie.model.cloud.paging

import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

/**
 * Describes page navigation information
 */
@SafeJsExport
@Serializable
public data class NavigablePage<out T>(
    /**
     * Cursor is parametrized by [T] and can refer to any point in collection
     *
     * A `null` cursor means we're navigating to the very start of the collection
     */
    val cursor: T?,
    /**
     * Defines a direction in which we move along the collection
     */
    val direction: PageDirection,
    /**
     * Size of the collectional chunk that is being navigated to
     */
    val size: Int
) {
    /**
     * Only a non-null cursor is transformed, so a start page stays a start page; direction and
     * size carry over unchanged.
     */
    public fun <E> map(transform: (T) -> E): NavigablePage<E> = NavigablePage(cursor?.let(transform), direction, size)

    public companion object {
        // A page with a null cursor moving NEXT, so navigation begins at the very start of the
        // collection.
        public fun <T> start(size: Int): NavigablePage<T> = NavigablePage(null, PageDirection.NEXT, size)
    }
}
