// Stand-in for the agent framework's prompt cache: model responses stored under a key computed
// from the prompt's messages, its parameters, the model and the tools offered.
// Written from the callers in this tree.
package ai.koog.prompt.cache.model

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import java.security.MessageDigest

interface PromptCache {
    suspend fun get(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): List<Message.Response>?

    suspend fun put(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel, response: List<Message.Response>)

    companion object {
        /** Meta info (timestamps) is left out, so the same conversation maps to the same key. */
        fun key(prompt: Prompt, tools: List<ToolDescriptor>, model: LLModel): String {
            val text = buildString {
                append(model.provider.id).append('/').append(model.id).append('\n')
                append(prompt.params).append('\n')
                tools.forEach { append(it).append('\n') }
                prompt.messages.forEach { m ->
                    append(m::class.simpleName).append('|')
                    if (m is Message.Tool) append(m.id).append('|').append(m.tool).append('|')
                    append(m.content).append('\u0000')
                }
            }
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
    }
}
