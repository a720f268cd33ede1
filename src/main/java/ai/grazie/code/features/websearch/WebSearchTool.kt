/*
 * Exposes the web search feature as an agent tool named web_search. The agent framework decodes
 * the model's arguments into Args with argsSerializer, guided by the descriptor's parameter list.
 * It then calls execute, which hands query and max_results to the feature and wraps its markdown
 * text in a text result.
 */
package ai.grazie.code.features.websearch

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.text.text
import kotlinx.serialization.Serializable

/**
 * Tool that performs a web search and returns the found information as text.
 * The text contains the summarized answer, if any, plus the found results with their URLs, titles and content.
 */
class WebSearchTool(private val search: WebSearchFeature) : Tool<WebSearchTool.Args, ToolResult.Text>() {
  /**
   * Property names must match the descriptor's parameter names, query and max_results, for
   * decoding to work; when max_results is omitted it falls back to 5, as the parameter description
   * promises.
   */
  @Serializable
  data class Args(val query: String, val max_results: Int = 5) : Tool.Args

  companion object {
    /**
     * Kept in the companion so it can be read without an instance; the instance descriptor below
     * points at this same object.
     */
    val descriptor = ToolDescriptor(
      name = "web_search",
      description = text {
        +"Performs a comprehensive search of the internet using the provided query string. "
        +"The tool retrieves relevant web content providing both the summarized answer, as well as specific excerpts from the search results including URLs where they were found. "
        +"Use this tool when you need to verify current details, retrieve fresh content, or perform exploratory data gathering. "
        +"It does not conduct a deep analysis of the content beyond summarization, ensuring that the focus remains on broad information retrieval."
      },
      requiredParameters = listOf(
        ToolParameterDescriptor(
          name = "query",
          description = text {
            +"The search query string."
            +"It should contain keywords that accurately represent the information you wish to retrieve from the web."
          },
          type = ToolParameterType.String
        ),
      ),
      optionalParameters = listOf(
        ToolParameterDescriptor(
          name = "max_results",
          description = text {
            +"The maximum number of search results to return."
            +"Defaults to 5, balancing thoroughness with brevity."
          },
          type = ToolParameterType.Integer
        )
      )
    )
  }

  override val argsSerializer = Args.serializer()

  override val descriptor = Companion.descriptor

  override suspend fun execute(args: Args): ToolResult.Text {
    // max_results goes through unchanged, so the feature's own default is not used on this path.
    val searchResults = search.execute(args.query, args.max_results)
    return ToolResult.Text(searchResults)
  }
}
