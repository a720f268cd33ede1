/*
 * Serializable summary node holding nested child summaries and its level.
 */
package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

@Serializable
data class HierarchicalSummary(override val summary: String, val children: List<Summary>, val level: Int) : Summary
