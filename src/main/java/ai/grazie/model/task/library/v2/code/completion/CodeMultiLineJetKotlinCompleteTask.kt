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

/**
 * This task generates multi-line code completion options.
 *
 * `prefix` and `suffix` parameters contain partial code before and after the cursor.
 * @param prefix sequence before the cursor in the code
 * @param suffix sequence after the cursor
 * @param filepath path of the file that is currently open in the editor
 * @param context information helpful to complete the code
 * @param useControl feature to enable semantic code control
 * @param provideMetadata whether to provide generation details
 * @param generateIndents whether to generate indents
 */
@Deprecated("Replacement is coming soon")
object CodeMultiLineJetKotlinCompleteTask : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-multi-line-jet-kotlin-complete")

    public fun default(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null
    ): TaskCall = TaskCall(name.tag(Default.tag), TaskParameters.build {
        // Calls are tagged with the default tag, so they select the default variant of the task
        // rather than a hidden one such as Alibaba.
        add(Schema.prefix, prefix)
        add(Schema.suffix, suffix)
        // Null optional values are passed to add as they are; the optional descriptor types are
        // what allow null here.
        add(Schema.filepath, filepath)
        add(Schema.context, context)
        add(Schema.useControl, useControl)
        // Unlike the other optional flags, this is always sent, as false when the caller does not
        // ask for metadata.
        add(Schema.provideLogitsMetadata, provideMetadata)
        add(Schema.generateIndents, generateIndents)
    })

    object Schema : JetTaskSchemaDescriptor {

        override val prefix: AttributeDescriptor.Text = AttributeDescriptor.Text("prefix")

        override val suffix: AttributeDescriptor.Text = AttributeDescriptor.Text("suffix")

        override val filepath: AttributeDescriptor.OptText = AttributeDescriptor.OptText("filepath")

        override val context: OptContext = OptContext("context")

        override val useControl: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("useControl")

        // The property is named for logits metadata but its wire key is
        // "provideGenerationDetails"; the key string, not the property name, is what a request
        // carries.
        override val provideLogitsMetadata: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("provideGenerationDetails")

        override val generateIndents: AttributeDescriptor.OptBool = AttributeDescriptor.OptBool("generateIndents")

        // Lists every parameter descriptor of the task; a new descriptor must be added here as
        // well as to default.
        override val all: List<AttributeDescriptor<out Attributes.Key, out Attributes.Value, out Any>> = listOf(
            prefix,
            suffix,
            filepath,
            context,
            useControl,
            provideLogitsMetadata,
            generateIndents
        )

        /**
         * Export section contains only entities that might be exported from the task.
         */
        object Export {

            val metadata: CodeCompleteMetadataAttr = CodeCompletionAttributes.metadata
        }
    }

    object Alibaba: Hidden {

        /**
         * The "alibaba" tag marks a hidden variant of this task.
         */
        override val tag: TaskTag = TaskTag("alibaba")
    }
}
