/*
 * Builds a short text report of the files a repository map scores as relevant to a task query.
 * execute hands the query to getRepoMapAnalysis, which runs on the IO dispatcher. It asks
 * CodeEntitiesExtractorMicroAgent for entity names, passes them to repoMap.getScores and lists the
 * first ten scored files with paths relative to root. Failures are logged and returned as an error
 * string instead of being thrown.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.features.repomap.RepoMap
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.time.measureTimedValue

class RepoMapContextMicroAgent<Path>(
    val root: Path,
    val fs: FileSystemProvider.ReadOnly<Path>,
    val repoMap: RepoMap<Path, *>,

    handler: (EventHandlerConfig) -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent(id = "agent-repomap-context", handler, executor), ContextMicroAgent {
    private val logger: Logger = LoggerFactory.getLogger(RepoMapContextMicroAgent::class.java)

    override val contextAgentId: String = "repomap_context"

    override val description: String = markdown {
        +"Retrieves files potentially relevant to a given task using repository map (graph of code references)"
    }

    /**
     * The tool registry is empty, so the report below is built without calling any tools.
     */
    override val tools: ToolRegistry = ToolRegistry { }

    override val model: LLModel
        get() = JetBrainsAIModels.Anthropic.Sonnet_3_7

    override val prompt: Prompt = prompt(id = "code-engine-repomap-context-agent") { }

    /**
     * Analyzes the repository map using PageRank and returns the findings
     */
    override suspend fun execute(query: String): String? {
        return getRepoMapAnalysis(query)
    }

    private suspend fun getRepoMapAnalysis(query: String): String = withContext(Dispatchers.IO) {
        try {
            val entities = CodeEntitiesExtractorMicroAgent(handler, executor).execute(query)
            // The extractor returns entities as one space-separated string, and the set drops
            // repeats, so "Foo Bar Foo" becomes {Foo, Bar}.
            val codeEntities = entities.split(" ").toSet()

            logger.info("Code entities extracted from the query: $codeEntities")

            logger.info("Finding important files")

            // Get PageRank scores
            val (scoredFiles, scoringTime) = measureTimedValue {
                repoMap.getScores(entities = codeEntities)
            }
            logger.info("PageRank took ${scoringTime.inWholeMilliseconds}ms")

            val analysis = buildString {
                // Add top ranked files
                appendLine("### Top-10 Most Relevant Files")
                // Lists the first ten entries in the map's own iteration order, numbered from 1,
                // with fewer lines when fewer scores come back.
                scoredFiles.entries.take(10).forEachIndexed { index, (file, score) ->
                    appendLine("${index + 1}. ${fs.relativize(root, file)} (Score: $score)")
                }
                appendLine()
            }

            logger.info(analysis)

            analysis
        } catch (e: Exception) {
            logger.error("Error analyzing repository map", e)
            "Error analyzing repository map: ${e.message}"
        }
    }
}
