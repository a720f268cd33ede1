/*
 * A serializable, JS-exported list of model provider kinds, with a lookup from a constant's exact
 * name.
 */
package ai.grazie.model.llm

import ai.grazie.utils.multiplatform.SafeJsExport

import kotlinx.serialization.Serializable

@SafeJsExport
@Serializable
public enum class LLMType {
    OpenAI,
    Anthropic,
    Google,
    Grazie,
    Alibaba,
    Mistral,
    HuggingFace,

    Local,

    Xai,

    OpenRouter,

    Bedrock,

    AzureOpenAI,

    GoogleVertexAnthropic,

    Unknown,
    ;

    public companion object {
        /**
         * Built on first use and keyed by constant name, so matching is case-sensitive.
         */
        private val values: Map<String, LLMType> by lazy {
            LLMType.values().associateBy { it.name }
        }

        /**
         * Returns null for any other string; "openai" gives null, not Unknown.
         */
        public fun tryParse(value: String): LLMType? = values[value]
    }
}
