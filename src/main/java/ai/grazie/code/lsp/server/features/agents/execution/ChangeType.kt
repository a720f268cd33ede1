/*
 * Kinds of file-system change, each paired with a past-tense display label.
 */
package ai.grazie.code.lsp.server.features.agents.execution

enum class ChangeType(val display: String) {
    CREATE("Created"),
    WRITE("Updated"),
    DELETE("Deleted"),
    MOVE("Moved");
}
