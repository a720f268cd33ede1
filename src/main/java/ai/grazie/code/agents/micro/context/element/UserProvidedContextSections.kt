package ai.grazie.code.agents.micro.context.element

/** Source files the user attached to the query. */
public data object UserProvidedSourceFilesContextSection : WrenchAgentContextSection {
    /**
     * The title becomes the section heading; as one shared object, it gathers every source-file
     * element under a single heading.
     */
    override val title: String = "User Provided Source Files"
}

/** Directories the user attached to the query. */
public data object UserProvidedDirectoriesContextSection : WrenchAgentContextSection {
    /**
     * The same holds for directory elements.
     */
    override val title: String = "User Provided Directories"
}
