/*
 * Declares a planner producing a DefinitionOfDone, or null, from a query and context.
 */
package ai.grazie.code.agents.micro.dod

import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.toMarkdown

interface DefinitionOfDonePlanner {
    /**
     * Renders elements to Markdown and delegates, so implementers only override the string
     * overload.
     */
    suspend fun execute(query: String, context: Iterable<WrenchAgentContextElement>): DefinitionOfDone?
        = execute(query, context.toMarkdown())

    @Deprecated("use execute(query: String, context: Iterable<WrenchAgentContextElement>) instead, this method will be declared private")
    suspend fun execute(query: String, context: String): DefinitionOfDone?
}
