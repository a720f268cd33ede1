/*
 * Describes a single-line Kotlin code completion task: a task name, a Schema of typed attribute
 * descriptors for its inputs, and a default() helper that packages caller arguments into a
 * TaskCall. The Schema descriptors are the keys both sides share: default() writes each argument
 * under its matching descriptor, and `all` gathers them for code that enumerates the inputs.
 */
package ai.grazie.model.task.library.v2.code.completion

import ai.grazie.model.jet.Context
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.Hidden
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTag
import ai.grazie.model.task.library.code.attributes.CodeCompleteMetadataAttr
import ai.grazie.model.task.library.code.attributes.CodeCompletionAttributes
import ai.grazie.model.task.library.code.attributes.OptContext
import ai.grazie.model.task.library.v2.Default
import ai.grazie.utils.attributes.AttributeDescriptor
import ai.grazie.utils.attributes.Attributes

@Deprecated("Replacement is coming soon")
object CodeOneLineKotlinCompleteTask : TaskNameDescriptor {
    override val name = TaskName("code-one-line-kt-complete")

    object Schema : JetTaskSchemaDescriptor {
        // Prefix and suffix are the only non-optional Text descriptors; every descriptor below
        // uses an optional variant.
        override val prefix = AttributeDescriptor.Text("prefix")
        override val suffix = AttributeDescriptor.Text("suffix")

        override val filepath = AttributeDescriptor.OptText("filepath")
        override val context = OptContext("context")
        override val useControl = AttributeDescriptor.OptBool("useControl")
        // The key is "provideGenerationDetails", not the property name, so request payloads must
        // use that string.
        @Suppress("DuplicatedCode")
        override val provideLogitsMetadata = AttributeDescriptor.OptBool("provideGenerationDetails")

        override val generateIndents = AttributeDescriptor.OptBool("generateIndents")

        object Export {
            val metadata: CodeCompleteMetadataAttr = CodeCompletionAttributes.metadata
        }

        // Lists all seven input descriptors in declaration order; a descriptor declared above but
        // left out here is not enumerated.
        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(
            prefix, suffix,
            filepath,
            context, useControl,
            provideLogitsMetadata,
            generateIndents
        )
    }

    object Alibaba : Hidden { override val tag = TaskTag("alibaba") }

    @Suppress("DuplicatedCode")
    fun default(
        prefix: String, suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null
    ) = TaskCall(
        name.tag(Default.tag),
        TaskParameters.build {
            add(Schema.prefix, prefix)
            add(Schema.suffix, suffix)
            add(Schema.filepath, filepath)
            add(Schema.context, context)
            add(Schema.useControl, useControl)
            // provideMetadata is non-nullable and defaults to false, so unlike the other optional
            // inputs it is always given a concrete value.
            add(Schema.provideLogitsMetadata, provideMetadata)
            add(Schema.generateIndents, generateIndents)
        }
    )
}
