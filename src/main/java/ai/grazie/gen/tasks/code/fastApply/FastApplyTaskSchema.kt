/*
 * Exposes the fast-apply parameter schema as a TaskSchema, built once on the object's first use
 * from the parameters.yaml file that JsonSchemaReader reads.
 */
package ai.grazie.gen.tasks.code.fastApply

import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.tasks.provider.schema.json.validation.JsonSchemaReader

public object FastApplyTaskSchema {
    public val taskSchema: TaskSchema = JsonTaskSchema(JsonSchemaReader.readSchema(FastApplyTaskSchema::class.java, "simpleTasksLibrary/tasks/code/fast-apply/parameters.yaml"))
}
