package ai.grazie.code.lsp.server.services

/** A feature a language offers; [id] names it in the `jb-language-specific` capability map. */
enum class Capabilities(val id: String) {
    /**
     * The ids are the strings clients see; renaming one changes the capability map keys.
     */
    Definition("definition"),
    DocumentSymbols("documentSymbols"),
    Completion("completion"),
    Rewrite("rewrite"),
    Documentation("documentation"),
    FixIssues("fixIssues"),
}
