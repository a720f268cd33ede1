/*
 * Immutable serializable value pairing a short name with a framework name.
 */
package ai.grazie.gen.tasks.data.generateChartByDescription

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Explicit serial names pin the keys, so renaming a property leaves the serialized form unchanged.
 */
@Serializable
@TaskJsExport
data class Type(
    @SerialName("shortName") val shortName: String,
    @SerialName("frameworkName") val frameworkName: String
)
