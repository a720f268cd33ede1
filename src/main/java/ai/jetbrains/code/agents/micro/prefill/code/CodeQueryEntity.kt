package ai.jetbrains.code.agents.micro.prefill.code

import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.message.Message

/**
 * A code element a query names: a class, function, file, path or module.
 */
data class CodeQueryEntity(val name: String) {
    companion object {
        /**
         * Asks the model for the code elements [query] names, one per line, and keeps at most
         * [limit] distinct single-token names.
         */
        suspend fun find(query: String, executor: PromptExecutor, limit: Int): List<CodeQueryEntity> {
            val request = prompt("code-engine-query-entities") {
                system {
                    +"List the code elements the user's query names: classes, functions, variables, files, paths or modules."
                    +"Answer with one name per line and nothing else; answer with nothing when there are none."
                }
                user(query)
            }
            // No tools are offered, so the answer is plain text. A line such as "- `Foo`" becomes
            // Foo, and lines with inner whitespace are dropped. distinct keeps the first
            // occurrence, so take(limit) keeps the earliest names the model gave.
            return executor.execute(request, JetBrainsAIModels.OpenAI.GPT4oMini, emptyList())
                .filterIsInstance<Message.Assistant>()
                .flatMap { it.content.lines() }
                .map { it.trim().removePrefix("- ").trim('`', ' ') }
                .filter { it.isNotEmpty() && it.none(Char::isWhitespace) }
                .distinct()
                .take(limit)
                .map(::CodeQueryEntity)
        }
    }
}
