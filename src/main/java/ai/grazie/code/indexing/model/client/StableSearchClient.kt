/*
 * Declares a coroutine-based contract for querying code indices. It covers listing the indices
 * available for a repository, paging through indexed repositories, running a text search inside
 * one repository or across a list of dependencies, and checking an Embark flag. Every call is a
 * suspend function, so callers need a coroutine. Most calls default to the production code-blocks
 * alias with logging off.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.search.DependencyId
import ai.grazie.code.indexing.model.search.IndexedRepository
import ai.grazie.code.indexing.model.search.RepositorySearchMode
import ai.grazie.code.indexing.model.search.SearchContext
import ai.grazie.code.indexing.model.search.SearchDependenciesResponse
import ai.grazie.code.indexing.model.search.SearchFilter
import ai.grazie.code.indexing.model.search.SearchPipelineConfig
import ai.grazie.code.indexing.model.search.SearchResponse
import ai.grazie.code.indexing.model.search.SearchResultWithContent
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext

/**
 * Client for searching indexed repositories and their dependencies.
 */
interface StableSearchClient {
    /**
     * Unlike the other calls, the alias here is nullable and defaults to null rather than to
     * CodeBlocks.
     */
    suspend fun getIndices(
        repository: String,
        indexAlias: IndexAlias? = null,
    ): List<IndexAvailability>

    /**
     * Returns an IterableWithNext, so callers can continue from the page they got. Matching
     * defaults to repository names, with no query and no matched text.
     */
    suspend fun getRepositories(
        indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
        repos: IterablePage<String>,
        query: String? = null,
        searchMode: RepositorySearchMode = RepositorySearchMode.NAME,
        logAllowed: Boolean = false,
        withMatchedText: Boolean = false,
    ): IterableWithNext<IndexedRepository>

    /**
     * Defaults ask for at most 10 results with a minimum score of 0.0, step 0 and no prepared
     * candidates.
     */
    suspend fun search(
        indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
        text: String,
        repository: String,
        maxResults: Int = 10,
        minScore: Double = 0.0,
        pathFilter: String? = null,
        logAllowed: Boolean = false,
        searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
        step: Int = 0,
        candidatesWithContent: List<SearchResultWithContent>? = null,
        filter: SearchFilter? = null,
        context: SearchContext? = null,
    ): SearchResponse

    /**
     * Shares the defaults of search but takes dependency ids in place of one repository, with no
     * path filter, filter or context.
     */
    suspend fun searchDependencies(
        indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
        text: String,
        dependencies: List<DependencyId>,
        maxResults: Int = 10,
        minScore: Double = 0.0,
        logAllowed: Boolean = false,
        searchPipelineConfig: SearchPipelineConfig = SearchPipelineConfig.searchOnly,
    ): SearchDependenciesResponse

    /** Checks whether Embark is enabled. */
    suspend fun checkEmbarkEnabled(): Boolean
}
