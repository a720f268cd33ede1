/*
 * Holds one statistic's name and value, both kept as plain strings.
 */
package ai.grazie.gen.tasks.data.generateChart

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Explicit serial names pin the encoded keys, so renaming a property won't change them.
 */
@Serializable
@TaskJsExport
data class Statistics(
    @SerialName("statisticsName")
    val statisticsName: String,
    @SerialName("statisticsValue")
    val statisticsValue: String,
)
