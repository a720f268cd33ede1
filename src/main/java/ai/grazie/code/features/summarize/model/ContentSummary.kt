/*
 * Serializable summary of content, with an optional hierarchical summary and optional query.
 */
package ai.grazie.code.features.summarize.model

import kotlinx.serialization.Serializable

/**
 * The query defaults to null when omitted, but the hierarchical summary must always be passed,
 * even as null.
 */
@Serializable
data class ContentSummary(
    override val summary: String,
    val hierarchicalSummary: HierarchicalSummary?,
    val query: String? = null
) : Summary
