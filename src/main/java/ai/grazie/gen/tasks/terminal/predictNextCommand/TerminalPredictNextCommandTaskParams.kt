/*
 * Holds the four inputs (prefix, device, terminal and history) that are serialized together as one
 * object under fixed key names.
 */
package ai.grazie.gen.tasks.terminal.predictNextCommand

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each explicit SerialName keeps its key stable on the wire even if the Kotlin property is
 * renamed.
 */
@Serializable
@TaskJsExport
public data class TerminalPredictNextCommandTaskParams(
    @SerialName("prefix")
    val prefix: String,
    @SerialName("device")
    val device: Device,
    @SerialName("terminal")
    val terminal: Terminal,
    @SerialName("history")
    val history: History,
)
