package ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache

import ai.koog.prompt.dsl.Prompt

/** Decides how many leading messages of a prompt the model provider may cache between requests. */
interface PromptCachingStrategy {
    fun cachedPrefix(prompt: Prompt): Int
}

/** Lets the provider cache the whole prompt. */
object CacheAllPromptCachingStrategy : PromptCachingStrategy {
    override fun cachedPrefix(prompt: Prompt): Int = prompt.messages.size
}
