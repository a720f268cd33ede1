/*
 * Holds the web search task's schema, read from a bundled YAML parameters resource once, when the
 * object is first accessed.
 */
package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.tasks.provider.schema.json.validation.JsonSchemaReader

/**
 * The structure of this task corresponds to parameters.yaml
 */
object WebSearchTaskSchema {
    /**
     * Evaluated once during object initialization, so every caller shares this single schema
     * instance.
     */
    val taskSchema: TaskSchema = JsonTaskSchema(JsonSchemaReader.readSchema(javaClass, "simpleTasksLibrary/tasks/text/web-search/parameters.yaml"))
}
