package ai.grazie.indexing.server.role

import ai.grazie.indexing.server.api.GovernanceAPI
import ai.grazie.indexing.server.api.IndexJobAPI
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.indexing.server.api.resolveEmbArkAPISet
import ai.grazie.model.cloud.API

/**
 * Checks whether the given API needs the service instance to run index-related code paths.
 */
fun ServerRole.Companion.isIndexRoleRequired(api: API): Boolean {
    // An API outside every known set throws rather than returning false.
    return when (resolveEmbArkAPISet(api)) {
        // Only indexing, index job and governance APIs need the index role; search, admin and
        // telemetry APIs do not.
        IndexingAPI,
        IndexJobAPI,
        GovernanceAPI -> true
        else -> false
    }
}
