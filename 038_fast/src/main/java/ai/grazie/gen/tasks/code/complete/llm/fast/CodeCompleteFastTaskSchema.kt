package ai.grazie.gen.tasks.code.complete.llm.fast

import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.tasks.provider.schema.json.validation.JsonSchemaReader

/**
 * Holds one shared task schema, read from parameters.yaml when this object is first accessed.
 */
object CodeCompleteFastTaskSchema {
    /**
     * The schema path is looked up relative to this class's own resources, so the YAML must ship
     * alongside it.
     */
    val taskSchema: TaskSchema = JsonTaskSchema(
        JsonSchemaReader.readSchema(
            CodeCompleteFastTaskSchema::class.java,
            "simpleTasksLibrary/tasks/code/complete/llm/fast/parameters.yaml"
        )
    )
}
