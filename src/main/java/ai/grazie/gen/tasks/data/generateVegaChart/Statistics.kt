/*
 * Pairs a statistic's name with its value, both as strings, serialized under JSON keys matching
 * the property names.
 */
package ai.grazie.gen.tasks.data.generateVegaChart

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@TaskJsExport
data class Statistics(
    @SerialName("statisticsName")
    val statisticsName: String,
    @SerialName("statisticsValue")
    val statisticsValue: String,
)
