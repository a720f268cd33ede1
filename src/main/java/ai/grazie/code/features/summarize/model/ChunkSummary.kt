package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

/**
 * A chunk summary with its associated content.
 */
@Serializable
data class ChunkSummary(
    override val summary: String,
    val content: String,
    val index: Int,
) : Summary
