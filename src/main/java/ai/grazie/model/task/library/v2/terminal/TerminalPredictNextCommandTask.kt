/*
 * Builds the call for the terminal-predict-next-command task. It has the same shape as the
 * explain-command task, with a "prefix" text attribute in place of the command. `default` writes
 * device metadata, terminal metadata, history and the prefix into the parameters, each through its
 * `Schema` descriptor. `Schema.all` declares the same four descriptors, so both sides stay keyed
 * alike.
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

public object TerminalPredictNextCommandTask : TaskNameDescriptor {
    override val name: TaskName = TaskName("terminal-predict-next-command")

    /**
     * The trailing comma after `prefix` is allowed by Kotlin and changes nothing. The resulting
     * call carries the name tagged with `Default.tag`.
     */
    public fun default(
        device: DeviceMetadata,
        terminal: TerminalMetadata,
        history: TerminalHistory,
        prefix: String,
    ): TaskCall = TaskCall(name.tag(Default.tag), TaskParameters.build {
        // Values are added through `Schema` members rather than literal keys, so renaming a key in
        // `Schema` also changes what `default` sends.
        add(Schema.device, device)
        add(Schema.terminal, terminal)
        add(Schema.history, history)
        add(Schema.prefix, prefix)
    })

    public object Schema : TaskSchemaDescriptor {
        public val device: DeviceMetadataAttr = DeviceMetadataAttr("device")
        public val terminal: TerminalMetadataAttr = TerminalMetadataAttr("terminal")
        public val history: TerminalHistoryAttr = TerminalHistoryAttr("history")
        // The prefix is stored as text under "prefix". The device, terminal and history keys match
        // those used by the other terminal tasks.
        public val prefix: AttributeDescriptor.Text = AttributeDescriptor.Text("prefix")

        // Must name every descriptor in `Schema`. Omitting one here leaves it out of the declared
        // schema even though `default` still writes it.
        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(device, terminal, history, prefix)
    }
}
