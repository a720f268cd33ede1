/*
 * Serializable record of one dependency's name, version, revision and a path that may be null.
 */
package ai.grazie.code.indexing.model.search

import kotlinx.serialization.Serializable

@Serializable
data class DependencyDetails(
    val dependency: String,
    val version: String,
    val revision: String,
    val path: String?,
)
