/*
 * Builds the shared LLM prompt executor and the code agents that run over a project root.
 * getExecutor wraps the gateway client in a Grazie LLM client with temperature zero and five
 * retries, backed by one prompt cache that every executor from this instance shares. The agent
 * factories take an executor and an event-handler callback. wrench combines the web search and
 * find agents with a host-command feature, and projectContext reuses find, so callers usually get
 * one executor first and pass it to each factory.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.agents.micro.context.ProjectContextMicroAgent
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.files.model.search.content.scan.ScanContentSearchProvider
import ai.grazie.code.files.model.search.structure.scan.FilterStructureSearchProvider
import ai.grazie.code.lsp.server.features.CachesConfig
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveTerminalExecutionProvider
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.GrazieLLMClient
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.createGraziePromptExecutor
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache.CacheAllPromptCachingStrategy
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.llmcache.PromptCachingStrategy
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.cache.files.FilePromptCache
import ai.koog.prompt.cache.memory.InMemoryPromptCache
import ai.koog.prompt.cache.model.PromptCache
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.params.LLMParams
import java.nio.file.Path

class AgentProvider(private val cachesConfig: CachesConfig?) {

    // Cache prompts on disk when a caches folder is configured, otherwise keep them in memory
    private val cache: PromptCache =
        if (cachesConfig != null) {
            // The workspace caches folder takes priority over the global one, and entries go into
            // its "agents" subfolder.
            FilePromptCache(Path.of(cachesConfig.workspaceCachesFolder ?: cachesConfig.globalCachesFolder).resolve("agents"))
        } else {
            InMemoryPromptCache(null)
        }

    private val llmCache: PromptCachingStrategy = CacheAllPromptCachingStrategy

    fun getExecutor(api: SuspendableAPIGatewayClient): PromptExecutor {
        // Each call creates a new client, but every client shares the same llmCache strategy and
        // the same prompt cache.
        val client = GrazieLLMClient(api, LLMParams(temperature = 0.0), retryAttempts = 5, llmCache)
        return client.createGraziePromptExecutor(cache)
    }

    fun search(eventHandler: (EventHandlerConfig) -> Unit, api: SuspendableAPIGatewayClient, executor: PromptExecutor): WebSearchMicroAgent {
        // The search feature is driven by the gateway's streaming tasks API.
        val search = WebSearchFeature(api.tasksWithStreamData())
        return WebSearchMicroAgent(search, eventHandler, executor)
    }

    fun find(root: Path, eventHandler: (EventHandlerConfig) -> Unit, executor: PromptExecutor): FindMicroAgent<Path> {
        // The content and structure search providers share this single file system provider for
        // root.
        val fs = AgentUtil.getFileSystemProvider(root)
        val content = ScanContentSearchProvider(fs)
        val structure = FilterStructureSearchProvider(fs)
        return FindMicroAgent(root, fs, content, structure, eventHandler, executor)
    }

    suspend fun wrench(root: Path, upToDate: Boolean, handler: (EventHandlerConfig) -> Unit, api: SuspendableAPIGatewayClient, clientInteractionContext: ClientInteractionContext, executor: PromptExecutor, diffContext: SessionDiffContext): WrenchAgent<Path> {
        // Unlike the provider built inside find, this one is created with the session's diff
        // context.
        val fs = AgentUtil.getFileSystemProvider(root, diffContext)
        // Web search is only wired in when upToDate is true; otherwise WrenchAgent receives null
        // for it.
        val search = if (upToDate) search(handler, api, executor) else null
        val find = find(root, handler, executor)
        // Commands run through an interactive terminal tied to the client interaction context.
        val execute = ExecuteInHostCommandFeature(InteractiveTerminalExecutionProvider(clientInteractionContext))

        return WrenchAgent(root, search, find, execute, fs, handler, executor)
    }

    /**
     * When executor is omitted, the default builds a new executor on each call, though it still
     * uses this instance's shared cache.
     */
    suspend fun explore(root: Path, handler: (EventHandlerConfig) -> Unit, api: SuspendableAPIGatewayClient, executor: PromptExecutor = getExecutor(api)): ExploreMicroAgent<Path> {
        val fs = AgentUtil.getFileSystemProvider(root)
        return ExploreMicroAgent(root, fs, handler, executor)
    }

    fun projectContext(root: Path, handler: (EventHandlerConfig) -> Unit, api: SuspendableAPIGatewayClient, executor: PromptExecutor): ProjectContextMicroAgent<Path> {
        // A separate find agent is built here with the same handler and executor.
        return ProjectContextMicroAgent(find(root, handler, executor), AgentUtil.getFileSystemProvider(root), handler, executor)
    }

    /**
     * There are four IDs; the project context agent has no constant here.
     */
    companion object {
        const val SEARCH_AGENT_ID: String = "web-search"
        const val FIND_AGENT_ID: String = "find"
        const val WRENCH_AGENT_ID: String = "wrench"
        const val EXPLORE_AGENT_ID: String = "explore"
    }
}
