package ai.grazie.indexing.server.api

import ai.grazie.model.cloud.API

// An API belongs to the first set whose qualified name is part of the API's class name.
internal fun resolveEmbArkAPISet(api: API): Any {
    // A class with no qualified name, such as an anonymous or local one, fails here instead of
    // falling through to the unknown-API error.
    val apiClassName = api::class.qualifiedName ?: error("API $api class qualifiedName is null")
    return when {
        // The branch order matters because matching uses contains, not equality, so the first set
        // whose name appears anywhere in the class name wins.
        apiClassName.contains(IndexingAPI::class.qualifiedName!!) -> IndexingAPI
        apiClassName.contains(IndexJobAPI::class.qualifiedName!!) -> IndexJobAPI
        apiClassName.contains(SearchAPI::class.qualifiedName!!) -> SearchAPI
        apiClassName.contains(AdminAPI::class.qualifiedName!!) -> AdminAPI
        apiClassName.contains(GovernanceAPI::class.qualifiedName!!) -> GovernanceAPI
        apiClassName.contains(TelemetryAPI::class.qualifiedName!!) -> TelemetryAPI
        else -> error("Unknown EmbArk API: $api")
    }
}
