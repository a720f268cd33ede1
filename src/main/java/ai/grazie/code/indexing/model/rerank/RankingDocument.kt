/*
 * Wraps one text string in a data class that kotlinx.serialization can encode.
 */
package ai.grazie.code.indexing.model.rerank

import kotlinx.serialization.Serializable

@Serializable
data class RankingDocument(val text: String)
