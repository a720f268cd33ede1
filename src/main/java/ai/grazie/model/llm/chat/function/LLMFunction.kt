package ai.grazie.model.llm.chat.function

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The JSON schema of a function's arguments. */
@Serializable
data class LLMFunctionParameters(val schema: JsonObject)

/** A function the LLM may call, sent under [ai.grazie.model.llm.parameters.LLMParameters.functions]. */
@Serializable
data class LLMFunction(val name: String, val description: String, val parameters: LLMFunctionParameters? = null)
