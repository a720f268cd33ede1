/*
 * Declares the generate-sql task with a required instruction and an optional table description.
 * The default function wraps both into a TaskCall whose name is tagged with Default.tag.
 */
package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.library.v2.Default
import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes

object CodeSqlGenerationTask : TaskNameDescriptor {
    override val name: TaskName = TaskName("generate-sql")

    object Schema : TaskSchemaDescriptor {
        val instruction: AttributeDescriptor.Text = AttributeDescriptor.Text("instruction")
        // OptText carries a nullable value, which is why all is typed with out String? so it can
        // hold both Text and OptText descriptors.
        val tableDescription: AttributeDescriptor.OptText = AttributeDescriptor.OptText("tableDescription")

        override val all: List<AttributeDescriptor<Attributes.Key.Text, Attributes.Value.Text, out String?>> =
            listOf(instruction, tableDescription)
    }

    /**
     * The return type is inferred as TaskCall, and callers may pass only instruction because
     * tableDescription defaults to null.
     */
    fun default(
        instruction: String,
        tableDescription: String? = null
    ) = TaskCall(
        name.tag(Default.tag),
        TaskParameters.build {
            add(Schema.instruction, instruction)
            // tableDescription may be null here, which the OptText descriptor permits.
            add(Schema.tableDescription, tableDescription)
        }
    )
}
