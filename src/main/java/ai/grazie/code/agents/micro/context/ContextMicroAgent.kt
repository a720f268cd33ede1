package ai.grazie.code.agents.micro.context

/**
 * An agent that gathers context for a query; registered as a context source under
 * [contextAgentId], and chosen by its [description].
 */
interface ContextMicroAgent {
    val contextAgentId: String
    val description: String

    /**
     * ProjectContextMicroAgent and RepoMapContextMicroAgent return a failure text rather than
     * null.
     */
    suspend fun execute(query: String): String?
}
