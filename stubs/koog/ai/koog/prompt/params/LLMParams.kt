// Stand-in for the agent framework's request parameters. Written from the callers in this tree.
package ai.koog.prompt.params

/**
 * Only temperature here; the framework's parameters also carry options such as tool choice.
 */
data class LLMParams(val temperature: Double? = null)
