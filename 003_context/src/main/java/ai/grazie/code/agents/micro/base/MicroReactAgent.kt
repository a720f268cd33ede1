package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.jetbrains.code.agents.micro.prefill.code.isLikelyBuildFile
import ai.jetbrains.code.agents.micro.prefill.code.isReadme
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.text.TextContentBuilder
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException

/**
 * A small agent that answers one request by running the ReAct strategy under the name [id]: its
 * [prompt] and [model], the [tools] it may call, at most [maxAgentIterations] steps. Events go to
 * [handler], requests to [executor].
 */
abstract class MicroReactAgent(
    val id: String,
    protected val handler: EventHandlerConfig.() -> Unit,
    protected val executor: PromptExecutor,
) {
    abstract val tools: ToolRegistry
    abstract val model: LLModel
    abstract val prompt: Prompt
    open val react: ReActStrategy.Config = ReActStrategy.Config()
    open val maxAgentIterations: Int = 50

    /**
     * Runs the agent on the user message [input] writes; null when the run fails (the handler
     * has been told why).
     */
    suspend fun execute(input: (TextContentBuilder) -> Unit): String? {
        val message = TextContentBuilder().also(input).build()
        val agent = AIAgent(
            executor,
            LocalAgentStrategies.ReAct.standard(id, react),
            prompt,
            model,
            tools,
            maxAgentIterations,
            handler,
        )
        return try {
            agent.run(message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Agent $id failed" }
            null
        }
    }

    /**
     * Prefills an overview of the project at [root]: its listing two levels deep, then the README
     * and build files found at the top.
     */
    protected suspend fun <Path> PrefillDSL.project(
        root: Path,
        list: ListFolderTool<Path>,
        read: ReadFilesTool<Path>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) {
        val listed = execute(list, ListFolderTool.Args(fs.toAbsolutePathString(root), 2)) ?: return
        listed.root.visit(1) {
            if (it is FileSystemEntry.File && (it.isReadme() || it.isLikelyBuildFile())) {
                execute(read, ReadFilesTool.Args(it.path))
            }
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
