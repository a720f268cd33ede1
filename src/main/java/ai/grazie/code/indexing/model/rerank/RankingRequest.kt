/*
 * Pairs one query string with document texts, as the input to RankingProvider.rerank.
 */
package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.Serializable

@Serializable
data class RankingRequest(val query: String, val documents: List<String>)
