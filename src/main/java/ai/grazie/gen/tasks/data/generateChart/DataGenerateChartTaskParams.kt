/*
 * Carries one Dataframe as serializable task parameters, stored under the serial name "dataframe".
 */
package ai.grazie.gen.tasks.data.generateChart

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit SerialName keeps the serialized key fixed even if the property is renamed.
 */
@Serializable
@TaskJsExport
data class DataGenerateChartTaskParams(
    @SerialName("dataframe")
    val dataframe: Dataframe
)
