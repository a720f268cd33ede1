package ai.grazie.gen.tasks.code.complete.llm.fast

import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.tasks.provider.schema.json.validation.JsonSchemaReader

/**
 * Holds one shared TaskSchema for the fast code-completion task, built from the bundled parameters
 * YAML resource.
 */
public object CodeCompleteFastTaskSchema {
    /**
     * Read once at object initialization, so a missing or malformed resource fails on first
     * access.
     */
    public val taskSchema: TaskSchema = JsonTaskSchema(
        JsonSchemaReader.readSchema(
            this::class.java,
            "simpleTasksLibrary/tasks/code/complete/llm/fast/parameters.yaml"
        )
    )
}
