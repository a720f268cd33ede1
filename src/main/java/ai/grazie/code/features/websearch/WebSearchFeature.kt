/*
 * Turns a search query into a web search task call, runs it through the suspendable tasks service,
 * parses the JSON reply and renders it as markdown text. execute calls search and then the content
 * extension, which quotes the query before the answer and the fields of each result.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskParams
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.webSearch.WebSearchTaskResult
import ai.grazie.utils.json.JSON
import ai.grazie.utils.text
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.text.text

class WebSearchFeature(private val tasks: SuspendableTasksService) : AiCodeFeature {
  suspend fun execute(query: String, maxResults: Int = 5): String {
    return search(query, maxResults).content(query)
  }

  private fun WebSearchTaskResult.content(query: String): String =
    text {
      markdown {
        +"Here is the information that has been found in Web for the query:"

        blockquote(query)

        // The summarized answer is optional; when it is null, the text goes straight to the result
        // chunks.
        answer?.let { +it }

        for (chunk in results) {
          +"URL:"
          +chunk.url

          +"Title:"
          +chunk.title

          +"Content:"
          +chunk.content

          // The published date is optional, so its label appears only for chunks that carry one.
          chunk.publishedDate?.let {
            +"Published Date:"
            +it
          }
        }
      }
    }

  private suspend fun search(query: String, maxResults: Int = 10): WebSearchTaskResult {
    val data = WebSearchTaskDescriptor.createCallData(WebSearchTaskParams(query, maxResults))

    val response = tasks.execute(data).text { it.content }

    return JSON.parse(WebSearchTaskResult.serializer(), response)
  }
}
