package ai.grazie.model.task.library.webSearch

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a web search found: an optional summarized answer and the pages with their content. */
@Serializable
data class WebSearchTaskResult(val answer: String? = null, val results: List<Chunk>) {
    /**
     * One found page; [publishedDate] is read from "published_date" and may be absent.
     */
    @Serializable
    data class Chunk(
        val url: String,
        val title: String,
        val content: String,
        @SerialName("published_date") val publishedDate: String? = null,
    )
}
