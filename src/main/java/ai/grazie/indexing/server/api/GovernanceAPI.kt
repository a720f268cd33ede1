/*
 * Describes the indexing governance endpoints as typed API descriptors. Each nested object pairs
 * an HTTP method and a path with kotlinx-serializable request and response types, registered
 * through typeInfo. The endpoints set the customer-wide indexing policy, set per-repository
 * policies, list repositories with filters and sorting, look up indexed repositories by name, and
 * unindex repositories by scope. Every endpoint here uses POST, so even read-only listing and
 * lookup send their parameters in a JSON body rather than in the query string.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.repository.RepositoryIndexingOverview
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.paging.IterableWithNeighbors
import ai.grazie.model.cloud.paging.NavigablePage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object GovernanceAPI {
    /**
     * Sets a single customer-wide allow flag; the Unit response type means no response payload is
     * described.
     */
    object SetCustomerIndexingPolicy : TypedApi<SetCustomerIndexingPolicy.Request, Unit> {
        @Serializable
        data class Request(
            val allowed: Boolean,
        )

        override val httpMethod = HttpMethod.Post
        override val path = "/indexing/governance/customer-policy"
        override val requestType = typeInfo<Request>()
        override val responseType = typeInfo<Unit>()
    }

    object SetRepositoryIndexingPolicies : TypedApi<SetRepositoryIndexingPolicies.Request, Unit> {
        @Serializable
        data class Request(
            val policies: List<RepositoryPolicy>,
        )

        /**
         * One entry per repository string, so a single request can allow some repositories and
         * deny others.
         */
        @Serializable
        data class RepositoryPolicy(
            val repository: String,
            val allowed: Boolean,
        )

        override val httpMethod = HttpMethod.Post
        override val path = "/indexing/governance/repository-policies"
        override val requestType = typeInfo<Request>()
        override val responseType = typeInfo<Unit>()
    }

    object ListRepositories : TypedApi<ListRepositories.Request, ListRepositories.Response> {
        /**
         * Only repositories and listingSources are non-nullable; the name mask, indexing-source
         * filter and sort order are nullable.
         */
        @Serializable
        data class Request(
            val repositories: NavigablePage<String>,
            val listingSources: List<RepositoryListingSource>,
            val nameMask: String?,
            val indexingSources: List<IndexingSource>?,
            val sortBy: SortBy?,
        )

        @Serializable
        data class SortBy(
            val field: SortField,
            val direction: SortDirection,
        )

        @Serializable
        enum class SortField {
            NAME,
            LAST_INDEXED,
        }

        @Serializable
        enum class SortDirection {
            ASC,
            DESC,
        }

        @Serializable
        enum class RepositoryListingSource {
            JB_CONTEXT,
            GITHUB,
        }

        @Serializable
        enum class IndexingSource {
            CONSOLE_GITHUB,
            EXTERNAL,
        }

        /**
         * Results come back as IterableWithNeighbors of indexing overviews rather than a plain
         * list.
         */
        @Serializable
        data class Response(
            val repos: IterableWithNeighbors<RepositoryIndexingOverview>,
        )

        override val httpMethod = HttpMethod.Post
        override val path = "/indexing/governance/repositories"
        override val requestType = typeInfo<Request>()
        override val responseType = typeInfo<Response>()
    }

    object LookupIndexedRepositories : TypedApi<LookupIndexedRepositories.Request, LookupIndexedRepositories.Response> {
        @Serializable
        data class Request(
            val repositories: List<String>,
        )

        @Serializable
        data class Response(
            val results: List<RepositoryIndexingResult>,
        )

        /**
         * Echoes each requested string next to its overview; overview is nullable, so a requested
         * repository can come back without one.
         */
        @Serializable
        data class RepositoryIndexingResult(
            val requested: String,
            val overview: RepositoryIndexingOverview?,
        )

        override val httpMethod = HttpMethod.Post
        override val path = "/indexing/governance/indexed-repositories/lookup"
        override val requestType = typeInfo<Request>()
        override val responseType = typeInfo<Response>()
    }

    object UnindexRepositories : TypedApi<UnindexRepositories.Request, UnindexRepositories.Response> {
        @Serializable
        data class Request(
            val scope: Scope,
        )

        /**
         * Sealed hierarchy serialized polymorphically: the SerialName values byProvider, byList
         * and external are written into the class discriminator to choose the subtype when
         * decoding.
         */
        @Serializable
        sealed interface Scope {
            @Serializable @SerialName("byProvider") data class ByProvider(val provider: String) : Scope
            @Serializable @SerialName("byList") data class ByList(val repositories: List<String>) : Scope
            /**
             * A data object carries no fields, so this scope is encoded as the discriminator
             * alone.
             */
            @Serializable @SerialName("external") data object External : Scope
        }

        /**
         * Reports only how many targeted repositories were not found.
         */
        @Serializable
        data class Response(
            val notFound: Int,
        )

        /**
         * Wraps one of the Code values below; it is not the declared responseType.
         */
        @Serializable
        data class Error(val code: Code)

        @Serializable
        enum class Code {
            UNSUPPORTED_PROVIDER,
            TOO_MANY_REPOSITORIES,
        }

        override val httpMethod = HttpMethod.Post
        override val path = "/indexing/governance/indexed-repositories/unindex"
        override val requestType = typeInfo<Request>()
        override val responseType = typeInfo<Response>()
    }
}
