package ai.grazie.code.indexing.model

import kotlinx.serialization.Serializable

/**
 * Experimental indices.
 */
object ExperimentalIndices {
    /** Hybrid variant of the [ProductionIndices.CodeBlocks] index. */
    @Serializable
    object CodeBlocksHybrid : IndexAlias {
        /**
         * This id is absent from IndexAlias.knownIds and fromId, so id-based decoding maps it to
         * CodeBlocks.
         */
        override val id: String = "code-blocks-hybrid"
    }
}
