package ai.grazie.code.indexing.model.rerank

/**
 * Ranking provider scores a list of documents against a query
 */
interface RankingProvider {
    /**
     * This suspends, so call it from a coroutine or another suspend function.
     */
    suspend fun rerank(request: RankingRequest): RankingResponse
}
