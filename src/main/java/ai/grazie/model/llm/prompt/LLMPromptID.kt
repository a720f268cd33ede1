package ai.grazie.model.llm.prompt

import kotlinx.serialization.Serializable

/** Names the prompt (the feature) a request is made for. */
@Serializable
data class LLMPromptID(val id: String)
