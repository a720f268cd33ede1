/*
 * Serializable pair of a repository url and its vcsSlug, encoded under a fixed serial name.
 */
package ai.grazie.code.indexing.model.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ExternalRepository")
data class ExternalRepository(val url: String, val vcsSlug: String)
