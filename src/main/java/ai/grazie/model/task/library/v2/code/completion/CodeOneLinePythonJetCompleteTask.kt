/*
 * Declares the single-line Python completion task: its name, a Schema of attribute descriptors for
 * the request inputs, a hidden alibaba tag and a default() builder that returns a TaskCall tagged
 * with Default.tag. Schema uses the same keys and order as CodeOneLineKotlinCompleteTask.Schema,
 * so only the task name distinguishes the requests built by the two default() helpers.
 */
package ai.grazie.model.task.library.v2.code.completion

import ai.grazie.model.jet.Context
import ai.grazie.model.task.annotation.ExperimentalTask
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
object CodeOneLinePythonJetCompleteTask : TaskNameDescriptor {
    override val name = TaskName("code-one-line-python-jet-complete")

    object Schema : JetTaskSchemaDescriptor {
        override val prefix = AttributeDescriptor.Text("prefix")
        override val suffix = AttributeDescriptor.Text("suffix")

        override val filepath = AttributeDescriptor.OptText("filepath")
        override val context = OptContext("context")
        override val useControl = AttributeDescriptor.OptBool("useControl")
        // Stored under "provideGenerationDetails"; default() fills it from its provideMetadata
        // parameter.
        override val provideLogitsMetadata = AttributeDescriptor.OptBool("provideGenerationDetails")

        override val generateIndents = AttributeDescriptor.OptBool("generateIndents")

        object Export {
            // Export refers to the shared CodeCompletionAttributes.metadata descriptor rather than
            // declaring its own, and it is not part of `all`.
            val metadata: CodeCompleteMetadataAttr = CodeCompletionAttributes.metadata
        }

        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(
            prefix, suffix,
            filepath,
            context, useControl,
            provideLogitsMetadata,
            generateIndents
        )
    }

    /**
     * The alibaba tag is declared here, but default() tags the name with Default.tag, so calls
     * built by it never carry this tag.
     */
    object Alibaba : Hidden { override val tag = TaskTag("alibaba") }

    /**
     * default() carries the ExperimentalTask marker besides the object-level deprecation; prefix
     * and suffix are required, while every other argument is optional, and provideMetadata
     * defaults to false rather than null.
     */
    @Suppress("DuplicatedCode")
    @ExperimentalTask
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
            add(Schema.provideLogitsMetadata, provideMetadata)
            add(Schema.generateIndents, generateIndents)
        }
    )
}
