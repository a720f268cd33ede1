/*
 * Fixed model descriptors grouped by provider. GrazieLLMClient sends each id as the profile id of
 * a request.
 */
package ai.jetbrains.code.prompt.llm

import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel

/** The models the gateway offers; each id is the gateway's profile id. */
object JetBrainsAIModels {
    object OpenAI {
        /**
         * CodeQueryEntity.find uses this model to pull names out of a query.
         */
        val GPT4oMini = LLModel(LLMProvider.OpenAI, "openai-gpt-4o-mini")
    }

    object Anthropic {
        val Sonnet_3_7 = LLModel(LLMProvider.Anthropic, "anthropic-claude-3.7-sonnet")
        val sonnet_4 = LLModel(LLMProvider.Anthropic, "anthropic-claude-4-sonnet")
    }

    object Google {
        val flash2_0 = LLModel(LLMProvider.Google, "google-chat-gemini-flash-2.0")
        val flashLite2_0 = LLModel(LLMProvider.Google, "google-chat-gemini-flash-lite-2.0")
    }
}
