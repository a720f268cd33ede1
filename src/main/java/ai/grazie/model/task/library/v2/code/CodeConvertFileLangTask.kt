/*
 * Declares the task name and its three required text attributes, and builds a call for that task.
 * The default function packs sourceLang, targetLang and file into TaskParameters under the Schema
 * descriptors. It then pairs them with the name tagged by Default.tag.
 */
package ai.grazie.model.task.library.v2.code

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskSchemaDescriptor
import ai.grazie.model.task.library.v2.Default
import ai.grazie.utils.attributes.AttributeDescriptor

object CodeConvertFileLangTask : TaskNameDescriptor {
    override val name: TaskName = TaskName("code-convert-file-lang")

    object Schema : TaskSchemaDescriptor {
        val sourceLang: AttributeDescriptor.Text = AttributeDescriptor.Text("sourceLang")
        val targetLang: AttributeDescriptor.Text = AttributeDescriptor.Text("targetLang")
        val file: AttributeDescriptor.Text = AttributeDescriptor.Text("file")
        // all mirrors the three descriptors above, so an attribute added to Schema but not listed
        // here is absent from this list.
        override val all: List<AttributeDescriptor.Text> = listOf(
            sourceLang,
            targetLang,
            file
        )
    }

    fun default(
        sourceLang: String,
        targetLang: String,
        file: String,
    ): TaskCall {
        // The parameters are added under the Schema keys, so their names match the descriptors in
        // all.
        return TaskCall(
            name.tag(Default.tag),
            TaskParameters.build {
                add(Schema.sourceLang, sourceLang)
                add(Schema.targetLang, targetLang)
                add(Schema.file, file)
            }
        )
    }
}
