// Stand-in for the agent framework's model descriptor: which provider serves it and its id.
// Written from the callers in this tree.
package ai.koog.prompt.llm

/**
 * The framework's model also carries capabilities and a context length; this stub keeps only the
 * provider and the id.
 */
data class LLModel(val provider: LLMProvider, val id: String)

data class LLMProvider(val id: String) {
    companion object {
        val OpenAI = LLMProvider("openai")
        val Anthropic = LLMProvider("anthropic")
        val Google = LLMProvider("google")
    }
}
