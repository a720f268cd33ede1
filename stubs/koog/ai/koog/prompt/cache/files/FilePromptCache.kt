// Stand-in for the agent framework's file prompt cache: one JSON file of responses per key
// under [storage]. Written from the callers in this tree.
package ai.koog.prompt.cache.files

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.cache.model.PromptCache
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

class FilePromptCache(private val storage: Path) : PromptCache {
    private val serializer = ListSerializer(Message.Response.serializer())
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): Path =
        storage.resolve(PromptCache.key(prompt, tools, model) + ".json")

    override suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): List<Message.Response>? =
        withContext(Dispatchers.IO) {
            val file = file(prompt, tools, model)
            if (!Files.isRegularFile(file)) return@withContext null
            runCatching { json.decodeFromString(serializer, Files.readString(file)) }.getOrNull()
        }

    override suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel, response: List<Message.Response>) {
        withContext(Dispatchers.IO) {
            Files.createDirectories(storage)
            Files.writeString(file(prompt, tools, model), json.encodeToString(serializer, response))
        }
    }
}
