package ai.grazie.model.llm.chat.tool

import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import kotlinx.serialization.Serializable

/** A tool the LLM may call; its parameters are a JSON schema like a function's. */
@Serializable
data class LLMTool(val name: String, val description: String, val parameters: LLMFunctionParameters? = null)
