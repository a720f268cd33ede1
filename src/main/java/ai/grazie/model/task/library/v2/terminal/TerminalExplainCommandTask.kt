/*
 * Builds the call for the terminal-explain-command task. `default` packs device metadata, terminal
 * metadata, terminal history and the command text into task parameters, each under its descriptor
 * from `Schema`. `Schema` declares those four descriptors and lists them in `all`, so `default`
 * and the declared schema share the same keys.
 */
package ai.grazie.model.task.library.v2.terminal

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.library.terminal.DeviceMetadata
import ai.grazie.model.task.library.terminal.TerminalHistory
import ai.grazie.model.task.library.terminal.TerminalMetadata
import ai.grazie.model.task.library.terminal.attributes.DeviceMetadataAttr
import ai.grazie.model.task.library.terminal.attributes.TerminalHistoryAttr
import ai.grazie.model.task.library.terminal.attributes.TerminalMetadataAttr
import ai.grazie.model.task.library.v2.Default
import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes

public object TerminalExplainCommandTask : TaskNameDescriptor {
    override val name: TaskName = TaskName("terminal-explain-command")

    /**
     * Tags the task name with `Default.tag`, so the call addresses that tagged variant of the
     * task. All four arguments are required, and none is checked here.
     */
    public fun default(
        device: DeviceMetadata,
        terminal: TerminalMetadata,
        history: TerminalHistory,
        command: String
    ): TaskCall = TaskCall(name.tag(Default.tag), TaskParameters.build {
        // Each `add` pairs a value with its `Schema` descriptor, so the key a value is stored
        // under is set only in `Schema`.
        add(Schema.device, device)
        add(Schema.terminal, terminal)
        add(Schema.history, history)
        add(Schema.command, command)
    })

    public object Schema : TaskSchemaDescriptor {
        public val device: DeviceMetadataAttr = DeviceMetadataAttr("device")
        public val terminal: TerminalMetadataAttr = TerminalMetadataAttr("terminal")
        public val history: TerminalHistoryAttr = TerminalHistoryAttr("history")
        // The command is a plain text attribute under the key "command". The other three keys use
        // terminal-specific attribute types.
        public val command: AttributeDescriptor.Text = AttributeDescriptor.Text("command")

        // Lists the descriptors in declaration order. A new descriptor in `Schema` appears here
        // only if added to this list, and in calls only if `default` adds it.
        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(device, terminal, history, command)
    }
}
