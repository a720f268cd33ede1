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

/**
 * Special v2 task for one-line fill-in-the-middle code completion.
 *
 * The main difference between this task and [CodeBlockCompleteTask] that after completion
 * is identified as a one-line model should stop generation before a new line character.
 *
 * It takes seven arguments:
 *  * [prefix] is the context before the completion, e.g. a prefix of current code line,
 *  * [suffix] is the context after the completion, e.g. a suffix of current code line,
 *  * [filepath] - optional relative to the root of the project path to predict a language that should be used for completion
 *  * [context] is an optional JET context. A JET-context can only contain three types of messages:
 *  two text messages from users called `left` and `right` and one code message from an attachment
 *  called `snippet`.
 *  * [useControl] - optional bool control to enable or disable
 *  control generation completion (e.g. desired by user completion language)
 *  * [provideMetadata] - optional bool indicating if the task should return meta-information about
 *  completion generation
 *  * [generateIndents] - optional bool indicating if the model should generate indents
 *
 * @see [Alibaba] for the hidden `alibaba` tag of this task.
 */
@Deprecated(level = DeprecationLevel.WARNING, message = "Replacement is coming soon")
object CodeOneLineHclCompleteTask : TaskNameDescriptor {

    /**
     * This name string identifies the task; it differs from the All variant only in this value, so
     * both share the same schema shape.
     */
    override val name = TaskName("code-one-line-hcl-complete")

    /**
     * Builds a call under the Default tag; the hidden Alibaba tag is never used here. Every
     * optional argument left null is still passed to add, and provideMetadata is always sent
     * because it defaults to false rather than null.
     */
    fun default(
        prefix: String,
        suffix: String,
        filepath: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        provideMetadata: Boolean = false,
        generateIndents: Boolean? = null
    ) = TaskCall(name.tag(Default.tag), TaskParameters.build {
        add(Schema.prefix, prefix)
        add(Schema.suffix, suffix)
        add(Schema.filepath, filepath)
        add(Schema.context, context)
        add(Schema.useControl, useControl)
        // The Kotlin parameter provideMetadata is stored under the attribute named
        // "provideGenerationDetails", so its caller-facing name, schema property name and wire
        // name all differ.
        add(Schema.provideLogitsMetadata, provideMetadata)
        add(Schema.generateIndents, generateIndents)
    })

    /**
     * Hidden `alibaba` tag of this task.
     */
    object Alibaba : Hidden {
        // Tag value matches the one in the All task, so the two are told apart by task name, not
        // by tag.
        override val tag = TaskTag("alibaba")
    }

    /**
     * The schema duplicates the All task's schema attribute for attribute; a change to one is not
     * reflected in the other.
     */
    object Schema : JetTaskSchemaDescriptor {
        /**
         * Prefix: The context before the completion, e.g. code that goes before the initiating word (mandatory).
         * */
        override val prefix = AttributeDescriptor.Text("prefix")

        /**
         * Suffix: The context after the completion, e.g. code that goes after your initial word (mandatory).
         * */
        override val suffix = AttributeDescriptor.Text("suffix")

        /**
         * Filepath: The file path relative to the root of the repository (optional)
         */
        override val filepath = AttributeDescriptor.OptText("filepath")

        /**
         * Context. The context for code completion as a JET prompt with attachments (Optional).
         * */
        override val context = OptContext("context")

        /**
         * useControl - optional bool control to enable or disable
         * control generation completion (e.g. desired by user completion language)
         * */
        override val useControl = AttributeDescriptor.OptBool("useControl")

        /**
         * provideGenerationDetails - optional bool indicating if the task should return meta-information about
         * completion generation
         * */
        override val provideLogitsMetadata = AttributeDescriptor.OptBool("provideGenerationDetails")

        /**
         * generateIndents - optional bool indicating if the model should generate indents
         * */
        override val generateIndents = AttributeDescriptor.OptBool("generateIndents")

        /** Special exported attributes */
        object Export {
            /**
             * Additional completion details provided by the server side.
             * */
            val metadata: CodeCompleteMetadataAttr = CodeCompletionAttributes.metadata
        }

        /**
         * Lists every attribute this schema accepts, in the same order the default builder adds
         * them; a new attribute must be added both here and in default, or it will not be listed
         * as part of the schema.
         */
        override val all = listOf(
            prefix,
            suffix,
            filepath,
            context,
            useControl,
            provideLogitsMetadata,
            generateIndents)
    }
}
