package ai.grazie.model.task.library.v2.code.fleet

import ai.grazie.model.task.exec.TaskCall

/** Writes the documentation comment of [selection], an element of [document] named [objectName]. */
object FleetGenerateDocumentationTask {
    /**
     * A null [objectName] is sent as JSON null; [document] is converted to a String first.
     */
    fun default(selection: String, document: CharSequence, objectName: String?, programmingLanguage: String) =
        TaskCall.of(
            "fleet-generate-documentation:default",
            "selection" to selection, "document" to document.toString(), "objectName" to objectName, "language" to programmingLanguage,
        )
}
