/*
 * Holds the two strings createCallData encodes into a fast-apply call's JSON object, under keys
 * original_code and update_snippet.
 */
package ai.grazie.gen.tasks.code.fastApply

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@TaskJsExport
public data class FastApplyTaskParams(
    @SerialName(value = "original_code")
    public val originalCode: String,
    @SerialName(value = "update_snippet")
    public val updateSnippet: String,
)
