/*
 * Serializable parameters holding the full project root path and the full source file path, each
 * under a JSON key equal to its property name.
 */
package ai.grazie.gen.tasks.fs.fleet.detectTestSaveDir

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@TaskJsExport
data class FsDetectTestSaveDirTaskParams(
    @SerialName("fullProjectRootPath")
    val fullProjectRootPath: String,
    @SerialName("fullSourceFilePath")
    val fullSourceFilePath: String,
)
