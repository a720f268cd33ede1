/*
 * Declares two admin endpoints for the indexing server, each pairing a serializable request and
 * response class with an HTTP method and path. Each endpoint object implements TypedApi and
 * exposes TypeInfo for both bodies, so callers can serialize them without naming the classes
 * themselves.
 */
package ai.grazie.indexing.server.api

import ai.grazie.code.indexing.model.repository.CustomerRepoStats
import ai.grazie.code.indexing.model.repository.CustomerTopRepository
import ai.grazie.code.indexing.model.repository.RepositoryUsage
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object AdminAPI {
    /**
     * Takes one customer code and answers with that customer's repository usage list.
     */
    object GetReposUsage : TypedApi<GetReposUsage.Request, GetReposUsage.Response> {
        @Serializable
        data class Request(val customerCode: String)

        @Serializable
        data class Response(val repos: List<RepositoryUsage>)

        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/admin/repos-usage"
        /**
         * TypeInfo keeps the full KType from typeOf next to the KClass, so generic type details
         * are not lost.
         */
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    }

    /**
     * Answers with per-customer stats plus a separate list of top repositories.
     */
    object GetCustomerRepoStats : TypedApi<GetCustomerRepoStats.Request, GetCustomerRepoStats.Response> {
        @Serializable
        data class Request(val topRepositories: Int = 100)

        @Serializable
        data class Response(
            val customers: List<CustomerRepoStats>,
            val topRepositories: List<CustomerTopRepository>,
        )

        const val MAX_TOP_REPOSITORIES: Int = 500
        override val httpMethod: HttpMethod = HttpMethod.Post
        override val path: String = "/indexing/admin/customer-repo-stats"
        override val requestType: TypeInfo<Request> = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType: TypeInfo<Response> = TypeInfo(typeOf<Response>(), Response::class)
    }
}
