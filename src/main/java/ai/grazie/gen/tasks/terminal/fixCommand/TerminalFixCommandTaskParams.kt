/*
 * Groups device, terminal and command parameters into one serializable value for the terminal
 * command fix task.
 */
package ai.grazie.gen.tasks.terminal.fixCommand

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized keys, so renaming properties keeps the wire format.
 */
@Serializable
@TaskJsExport
data class TerminalFixCommandTaskParams(
    @SerialName("device")
    val device: Device,
    @SerialName("terminal")
    val terminal: Terminal,
    @SerialName("command")
    val command: Command,
)
