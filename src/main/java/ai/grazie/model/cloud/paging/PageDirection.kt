/*
 * Lists the two directions a NavigablePage can move along a collection.
 */
package ai.grazie.model.cloud.paging

import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

@SafeJsExport
@Serializable
public enum class PageDirection {
    NEXT, PREVIOUS
}
