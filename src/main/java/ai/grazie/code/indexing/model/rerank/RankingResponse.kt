/*
 * Holds the RankingResult list that RankingProvider.rerank returns, so RankingResult must also be
 * serializable.
 */
package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.Serializable

@Serializable
data class RankingResponse(val scores: List<RankingResult>)
