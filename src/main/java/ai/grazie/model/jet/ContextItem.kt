/*
 * Serializable context entry: a type label, a file path and the content.
 */
package ai.grazie.model.jet

import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

@SafeJsExport
@Serializable
public class ContextItem(
    public val type: String,
    public val filepath: String,
    public val content: String,
)
