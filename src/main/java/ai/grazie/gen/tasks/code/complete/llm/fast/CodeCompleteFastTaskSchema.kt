package ai.grazie.gen.tasks.code.complete.llm.fast

import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.tasks.provider.schema.json.validation.JsonSchemaReader

/**
 * Holds one shared TaskSchema for the fast code-completion task, built from the bundled parameters
 * YAML resource: one shared task schema, read from parameters.yaml when this object is first
 * accessed.
 */
public object CodeCompleteFastTaskSchema {
    /**
     * Read once at object initialization, so a missing or malformed resource fails on first
     * access. The schema path is looked up relative to this class's own resources, so the YAML
     * must ship alongside it.
     */
    public val taskSchema: TaskSchema = JsonTaskSchema(
        JsonSchemaReader.readSchema(
            CodeCompleteFastTaskSchema::class.java,
            "simpleTasksLibrary/tasks/code/complete/llm/fast/parameters.yaml"
        )
    )
}
