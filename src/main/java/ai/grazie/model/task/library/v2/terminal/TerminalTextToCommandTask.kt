/*
 * Builds the call for the terminal-text-to-command task. The free-text request is sent as
 * "request", alongside device metadata, terminal metadata and history. `default` feeds each
 * argument into `TaskParameters.build` under the matching `Schema` descriptor, and `Schema.all`
 * declares exactly those four. Changing a key therefore means editing only `Schema`.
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

public object TerminalTextToCommandTask : TaskNameDescriptor {
    override val name: TaskName = TaskName("terminal-text-to-command")

    /**
     * Produces a call whose name is tagged with `Default.tag`. Every argument is non-null by type,
     * and no further validation happens here.
     */
    public fun default(
        device: DeviceMetadata,
        terminal: TerminalMetadata,
        history: TerminalHistory,
        request: String,
    ): TaskCall = TaskCall(name.tag(Default.tag), TaskParameters.build {
        // Each argument is stored under its descriptor. The descriptor type fixes how that value
        // is represented in the parameters.
        add(Schema.device, device)
        add(Schema.terminal, terminal)
        add(Schema.history, history)
        add(Schema.request, request)
    })

    public object Schema : TaskSchemaDescriptor {
        public val device: DeviceMetadataAttr = DeviceMetadataAttr("device")
        public val terminal: TerminalMetadataAttr = TerminalMetadataAttr("terminal")
        public val history: TerminalHistoryAttr = TerminalHistoryAttr("history")
        // The request is a text attribute keyed "request". Only this key differs from the other
        // two terminal tasks.
        public val request: AttributeDescriptor.Text = AttributeDescriptor.Text("request")

        // Keeps the declared schema aligned with `default`. Both list the same four descriptors in
        // the same order.
        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(device, terminal, history, request)
    }
}
