package ai.grazie.model.llm.parameters

/** Keys of the request attributes the gateway reads. */
object LLMParameters {
    /**
     * Not a data class: two Keys with the same [fqdn] are not equal.
     */
    class Key(val fqdn: String)

    /** JSON list of [ai.grazie.model.llm.chat.function.LLMFunction]s the LLM may call. */
    val functions = Key("llm.parameters.functions")

    /** Sampling temperature, a JSON number. */
    val temperature = Key("llm.parameters.temperature")
}
