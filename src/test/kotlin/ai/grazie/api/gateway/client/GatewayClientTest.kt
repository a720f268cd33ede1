package ai.grazie.api.gateway.client

import ai.grazie.client.common.GatewayHTTPException
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamUsageData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.gateway.TestGateway

class GatewayClientTest {
    @Test
    fun `a request without the right token is refused and the caller sees why`() = runBlocking<Unit> {
        val refused = assertThrows<GatewayHTTPException> {
            runBlocking { WebSearchFeature(TestGateway.client("").tasksWithStreamData()).execute("anything") }
        }
        assertEquals(401, refused.status)
        assertTrue(refused.message!!.contains("token"), refused.message)
        assertThrows<GatewayHTTPException> { runBlocking { TestGateway.client("wrong").llm().v7().profiles() } }
    }

    @Test
    fun `a chat answer streams text chunks and ends with usage`() = runBlocking {
        val chat = LLMChat.build { system("Be brief."); user("first line\nsecond line") }
        val chunks = TestGateway.client().llm().v7().chat(LLMPromptID("chat"), LLMProfileID(JetBrainsAIModels.OpenAI.GPT4oMini.id), chat).toList()
        val text = chunks.filterIsInstance<LLMStreamText>().joinToString("") { it.content }
        assertTrue(chunks.filterIsInstance<LLMStreamText>().size > 1)
        assertTrue(text.contains("2 lines") && text.contains("\"second line\""), text)
        assertTrue(chunks.last() is LLMStreamUsageData)
    }

    @Test
    fun `the model list holds the models the agents use`() = runBlocking {
        val ids = TestGateway.client().llm().v7().profiles().map { it.id.id }
        listOf(JetBrainsAIModels.OpenAI.GPT4oMini, JetBrainsAIModels.Anthropic.sonnet_4, JetBrainsAIModels.Google.flash2_0)
            .forEach { assertTrue(it.id in ids, it.id) }
    }
}
