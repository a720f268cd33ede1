/*
 * Bundles an LLM model with text-chunking settings: chunk size, overlap between chunks, and a
 * chunk count.
 */
package ai.grazie.code.features.summarize.model

import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.prompt.llm.LLModel

interface SummarizationLLMProfile {
    val model: LLModel
    val chunkOverlap: Int
    val chunkSize: Int
    val numberOfChunks: Int

    data object GeminiFlashLite : SummarizationLLMProfile {
        override val model: LLModel = JetBrainsAIModels.Google.flashLite2_0
        /**
         * A chunk ends near 50000 characters, and the next chunk starts 500 characters before that
         * end.
         */
        override val chunkSize: Int = 50000
        override val chunkOverlap: Int = 500
        override val numberOfChunks: Int = 10
    }
}
