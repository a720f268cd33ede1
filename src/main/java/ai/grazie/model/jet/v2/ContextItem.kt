/*
 * A serializable, JS-exported context item that can convert itself into the older
 * ai.grazie.model.jet.ContextItem.
 */
package ai.grazie.model.jet.v2

import ai.grazie.utils.multiplatform.SafeJsExport

import kotlinx.serialization.Serializable

@Deprecated("in favour of generated models, since 08 Jan 2025")
@SafeJsExport
@Serializable
public class ContextItem(
    public val type: String,
    public val filepath: String,
    public val content: String,
) {
    /**
     * Builds a new older-model item by passing type, filepath and content across unchanged.
     */
    public fun toItemV1(): ai.grazie.model.jet.ContextItem = ai.grazie.model.jet.ContextItem(
        type = type,
        filepath = filepath,
        content = content,
    )
}
