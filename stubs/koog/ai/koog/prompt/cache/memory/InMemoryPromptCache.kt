// Stand-in for the agent framework's in-memory prompt cache; with [maxEntries] set, the least
// recently used entry is dropped first. Written from the callers in this tree.
package ai.koog.prompt.cache.memory

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.cache.model.PromptCache
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message

class InMemoryPromptCache(private val maxEntries: Int?) : PromptCache {
    private val entries = object : LinkedHashMap<String, List<Message.Response>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Message.Response>>?) =
            maxEntries != null && size > maxEntries
    }

    override suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): List<Message.Response>? =
        synchronized(entries) { entries[PromptCache.key(prompt, tools, model)] }

    override suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel, response: List<Message.Response>) {
        synchronized(entries) { entries[PromptCache.key(prompt, tools, model)] = response }
    }
}
