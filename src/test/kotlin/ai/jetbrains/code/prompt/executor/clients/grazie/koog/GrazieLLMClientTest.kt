package ai.jetbrains.code.prompt.executor.clients.grazie.koog

import ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache.CacheAllPromptCachingStrategy
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.prompt.cache.memory.InMemoryPromptCache
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.message.Message
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stub.gateway.TestGateway

class GrazieLLMClientTest {
    private val readFile = ToolDescriptor(
        "read_file", "Reads a file",
        requiredParameters = listOf(ToolParameterDescriptor("path", "The path", ToolParameterType.String)),
    )

    @Test
    fun `tool calls asked for are made once each, then the answer is built from their results`() = runBlocking {
        val executor = GrazieLLMClient(TestGateway.client(), retryAttempts = 2, cachingStrategy = CacheAllPromptCachingStrategy)
            .createGraziePromptExecutor(InMemoryPromptCache(null))
        val model = JetBrainsAIModels.Anthropic.sonnet_4
        var p = prompt("agent") {
            system("You are an agent.")
            user("Look at both files.\nCALL read_file {\"path\": \"a.txt\"}\nCALL read_file {\"path\": \"b.txt\"}")
        }
        val answered = mutableListOf<String>()
        repeat(3) {
            val response = executor.execute(p, model, listOf(readFile)).single()
            if (response !is Message.Tool.Call) {
                assertEquals("Results:\nread_file: content of a.txt\nread_file: content of b.txt", response.content)
                assertEquals(listOf("{\"path\": \"a.txt\"}", "{\"path\": \"b.txt\"}"), answered)
                return@runBlocking
            }
            answered += response.content
            val path = response.content.substringAfter(": \"").substringBefore('"')
            p = prompt(p) { tool { call(response); result(Message.Tool.Result(response.id, response.tool, "content of $path")) } }
        }
        error("no final answer after the calls")
    }
}
