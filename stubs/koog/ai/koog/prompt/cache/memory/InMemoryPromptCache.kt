// Stand-in for the agent framework's in-memory prompt cache; [maxEntries] is not enforced (the
// only caller passes null). Written from the callers in this tree.
package ai.koog.prompt.cache.memory

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.cache.model.PromptCache
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message

class InMemoryPromptCache(private val maxEntries: Int?) : PromptCache {
    private val entries = HashMap<String, List<Message.Response>>()

    override suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): List<Message.Response>? =
        synchronized(entries) { entries[PromptCache.key(prompt, tools, model)] }

    override suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel, response: List<Message.Response>) {
        synchronized(entries) { entries[PromptCache.key(prompt, tools, model)] = response }
    }
}
