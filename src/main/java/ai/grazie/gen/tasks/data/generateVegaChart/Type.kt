/*
 * Serializable pair of a short name and a framework name, each stored under a JSON key that
 * matches its property name.
 */
package ai.grazie.gen.tasks.data.generateVegaChart

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@TaskJsExport
data class Type(
    @SerialName("shortName")
    val shortName: String,
    @SerialName("frameworkName")
    val frameworkName: String,
)
