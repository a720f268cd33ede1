/*
 * Parameters of a web search call; maxResults is serialized as max_results.
 */
package ai.grazie.gen.tasks.text.webSearch

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class WebSearchTaskParams(
    public val query: String,
    @SerialName(value = "max_results")
    public val maxResults: Int,
)
