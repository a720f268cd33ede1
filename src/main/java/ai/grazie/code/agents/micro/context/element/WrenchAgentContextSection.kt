package ai.grazie.code.agents.micro.context.element

/**
 * Sealed interface for subsections of [WrenchAgentContext].
 * Should be a dataclass.
 *
 *
 * Section could be specific for a particular agent or universal.
 */
public sealed interface WrenchAgentContextSection {
    /**
     * Title of the section, e.g., "Pretty Code Examples"
     */
    public val title: String
}
