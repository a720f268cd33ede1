package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

/** Id of a model profile the gateway offers, e.g. "openai-gpt-4o-mini". */
@Serializable
data class LLMProfileID(val id: String)

/** One entry of the gateway's model list. */
@Serializable
data class LLMProfile(val id: LLMProfileID, val name: String)
