/*
 * Pairs a short name with a framework name, both as strings.
 */
package ai.grazie.gen.tasks.data.generateChart

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded keys stay shortName and frameworkName even if the properties are renamed.
 */
@Serializable
@TaskJsExport
data class Type(
    @SerialName("shortName")
    val shortName: String,
    @SerialName("frameworkName")
    val frameworkName: String,
)
