package ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache

/** How the model provider may cache prompts between requests. */
interface PromptCachingStrategy

/** Lets the provider cache the whole prompt. */
object CacheAllPromptCachingStrategy : PromptCachingStrategy
