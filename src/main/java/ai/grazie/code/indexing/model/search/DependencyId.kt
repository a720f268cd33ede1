/*
 * Identifies a dependency by name and version; equality and serialization use both fields.
 */
package ai.grazie.code.indexing.model.search

import kotlinx.serialization.Serializable

@Serializable
data class DependencyId(val dependency: String, val version: String)
