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
         * This id is absent from IndexAlias.knownIds, but fromId reads it.
         */
        override val id: String = "code-blocks-hybrid"
    }
}
