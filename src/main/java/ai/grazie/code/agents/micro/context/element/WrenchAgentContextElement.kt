package ai.grazie.code.agents.micro.context.element

import ai.koog.prompt.markdown.markdown

/**
 * One piece of context handed to an agent with its query, rendered into its [section].
 */
public interface WrenchAgentContextElement {
    public val section: WrenchAgentContextSection

    public suspend fun toMarkdown(): String
}

/**
 * Renders the elements grouped by section, in the order each section first appears: the section
 * title as a heading, then each element's markdown.
 */
public suspend fun Iterable<WrenchAgentContextElement>.toMarkdown(): String {
    // Every element is rendered in turn before any markdown is built, so one failing element
    // aborts the whole result.
    val sections = groupBy { it.section }.mapValues { (_, elements) -> elements.map { it.toMarkdown() } }
    return markdown {
        sections.forEach { (section, rendered) ->
            h2(section.title)
            rendered.forEach { +it }
        }
    }
}
