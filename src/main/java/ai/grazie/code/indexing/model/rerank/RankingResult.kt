/*
 * Holds one ranking result: the document, its index, and a score read and written under the JSON
 * key relevance_score.
 */
package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RankingResult(
    val index: Int,
    val document: RankingDocument,
    @SerialName("relevance_score") val relevanceScore: Double
)
