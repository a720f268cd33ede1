// Stand-in for the agent framework's prompt and its builder DSL. Written from the callers in this tree.
package ai.koog.prompt.dsl

import ai.koog.prompt.message.Message
import ai.koog.prompt.params.LLMParams
import ai.koog.prompt.text.TextContentBuilder

data class Prompt(
    val messages: List<Message>,
    val id: String,
    val params: LLMParams = LLMParams(),
)

class PromptBuilder(private val id: String, private val params: LLMParams, messages: List<Message> = emptyList()) {
    private val messages = messages.toMutableList()

    fun system(content: String) {
        messages.add(Message.System(content))
    }

    fun system(init: TextContentBuilder.() -> Unit) = system(TextContentBuilder().apply(init).build())

    fun user(content: String) {
        messages.add(Message.User(content))
    }

    fun user(init: TextContentBuilder.() -> Unit) = user(TextContentBuilder().apply(init).build())

    fun messages(messages: List<Message>) {
        this.messages.addAll(messages)
    }

    fun tool(init: ToolMessageBuilder.() -> Unit) {
        ToolMessageBuilder().init()
    }

    inner class ToolMessageBuilder {
        fun result(result: Message.Tool.Result) {
            messages.add(result)
        }
    }

    fun build(): Prompt = Prompt(messages.toList(), id, params)
}

fun prompt(id: String, build: PromptBuilder.() -> Unit): Prompt =
    PromptBuilder(id, LLMParams()).apply(build).build()

/** A copy of [existing] with the messages [build] adds. */
fun prompt(existing: Prompt, build: PromptBuilder.() -> Unit): Prompt =
    PromptBuilder(existing.id, existing.params, existing.messages).apply(build).build()
