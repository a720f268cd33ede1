/*
 * Sets up a ReAct coding agent that changes a project under `root`, working through a file system
 * provider shared by all of its file, edit and shell tools. Each tool instance is built once and
 * used in three places: registered with the model, called directly in the prefill step and named
 * in the system prompt. Before the loop starts, the prefill adds a project snapshot and runs the
 * find tool once for each code entity extracted from the input. `execute` wraps the query and any
 * context in markdown and returns a fixed failure string when the base run yields null.
 */
package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.context.element.WrenchAgentContextElement
import ai.grazie.code.agents.micro.context.element.toMarkdown
import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgent
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.agents.micro.utils.CODE_AGENT_COMPRESSION
import ai.grazie.code.agents.micro.utils.CODE_AGENT_TOO_BIG
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.exec.tools.execute.ExecuteCommandFeature
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.write.FileSystemWriteTools
import ai.jetbrains.code.agents.micro.prefill.code.CodeQueryEntity
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown

/**
 * `searchAgent` is optional and, when null, simply leaves web search out of the registry.
 * `findAgent` and `exec` are only used to build tools, so they are stored nowhere else.
 */
class WrenchAgent<Path>(
    val root: Path,
    private val searchAgent: WebSearchMicroAgent?,
    findAgent: FindMicroAgent<Path>,
    private val exec: ExecuteCommandFeature<Path>,
    private val fs: FileSystemProvider.ReadWrite<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent("wrench", handler, executor) {

    /**
     * Kept as fields rather than created inside the registry so the prefill can call them and the
     * prompt can quote their `name`, which keeps both in line with what the model is given.
     */
    private val list = ListFolderTool(fs)
    private val read = ReadFilesTool(fs)
    private val run = ExecuteInShellTool(exec, executor, fs)
    private val edit = EditFileTool(fs)
    private val find = FindMicroAgentTool(findAgent, fs)

    /**
     * The three write tools come from `FileSystemWriteTools` helpers bound to the same `fs`. The
     * web search tool is registered only when `searchAgent` is non-null, so the tool set differs
     * between the two setups.
     */
    override val tools = ToolRegistry {
        tool(list)
        tool(read)
        with(FileSystemWriteTools) {
            mkdirs(fs)
            delete(fs)
            move(fs)
        }
        tool(edit)
        tool(run)
        tool(ThinkTool)
        tool(find)
        searchAgent?.let { tool(WebSearchMicroAgentTool(it)) }
    }

    /**
     * History is compressed and capped by shared code-agent constants. The first prefill lambda
     * runs before the loop with the raw input; the second receives each tool call and its result.
     */
    override val react = ReActStrategy.Config(
        history = ReActStrategy.Config.History(compression = CODE_AGENT_COMPRESSION, limit = CODE_AGENT_TOO_BIG),
        prefill = ReActStrategy.Config.Prefill({ env, ctx, input ->
            env.prefill(ctx) {
                // Adds a view of the project root using the same list and read tools that the
                // model can call.
                project(root, list, read, fs)
                // Uses the agent's own executor to pull code entities out of the input; `5` is
                // passed as given.
                val found = CodeQueryEntity.find(input, executor, 5)
                // The project root itself is already covered by the project prefill
                found.filter { it.name != fs.toAbsolutePathString(root) }.forEach {
                    // Every lookup is scoped to the root's absolute path. For example, with root
                    // at "/work/app" and found names "/work/app" and "Parser", only "Parser"
                    // triggers a find call.
                    execute(find, FindMicroAgentTool.Args(it.name, fs.toAbsolutePathString(root)))
                }
            }
        }, { env, ctx, call, result ->
            env.prefill(ctx) {
            }
        })
    )

    /**
     * Upper bound on ReAct iterations before the base agent stops.
     */
    override val maxAgentIterations: Int = 500

    /**
     * A getter, so the model is looked up on each access, although it always returns the same one.
     */
    override val model: LLModel
        get() = JetBrainsAIModels.Anthropic.sonnet_4

    override val prompt = prompt("code-engine-dev-agent") {
        system {
            markdown {
                +"You are a highly skilled programmer tasked with updating the provided codebase according to the given task."
                +"Your goal is to deliver production-ready code changes that integrate seamlessly with the existing codebase and solve given task."

                h2("CORE PRINCIPLES")
                +"These principles ensure code quality and maintainability:"
                bulleted {
                    item("Make targeted changes that directly address the task requirements - this maintains code stability and reduces regression risk")
                    item("Preserve existing code style, patterns, and architecture - this ensures consistency across the codebase")
                    item("Use existing project conventions and dependencies - this maintains architectural coherence")
                    item("Ensure minimal possible changes done - that guarantees minimal impact on existing functionality")
                    item("Do not overthink or over-optimize, instead do only what is necessary - that ensures fastest feedback cycle with user")
                }

                h2("WORKFLOW")
                +"Follow this systematic approach for reliable results:"
                numbered {
                    item("Explore relevant files to understand current implementation patterns and dependencies")
                    item("Implement changes incrementally, building upon existing foundations")
                }

                h2("TOOL USAGE GUIDELINES")
                +"Efficient tool usage accelerates development and ensures thoroughness:"
                bulleted {
                    // Names are interpolated from the tool instances, so renaming a tool updates
                    // the instructions automatically.
                    item("Use the ${find.name} tool to locate relevant code patterns and understand existing implementations before making changes")
                    item("Execute commands with ${run.name} to validate changes and ensure they integrate properly with the project")
                    item("Use ${edit.name} to make targeted changes to existing code, ensure to generate minimal replacements whenever possible")
                }
                +"For maximum efficiency, whenever you need to perform multiple independent operations, invoke all relevant tools simultaneously rather than sequentially"

                h2("RESPONSE FORMAT")
                +"Structure your responses for maximum clarity and actionability:"
                bulleted {
                    item("Describe what was changed and the reasoning behind each decision with specific context")
                    item("Highlight key implementation details and architectural considerations")
                    item("Note any potential impacts, dependencies, or follow-up considerations")
                    item("Mention any testing performed or recommended next steps")
                    item("Provide concrete examples and specific technical details rather than general statements")
                    item("Focus on the 'why' behind changes, not just the 'what' - explain the motivation and benefits")
                }
            }
        }
    }

    /**
     * The context markdown is rendered once, outside the builder. The CONTEXT heading appears only
     * for a non-empty list, while the project path line is always added so the model knows where
     * files live. A null result from the base `execute` becomes "Failed to develop code", so
     * callers never receive null.
     */
    suspend fun execute(query: String, context: List<WrenchAgentContextElement> = emptyList()): String {
        val contextMarkdown = context.toMarkdown()
        return execute {
            it.run {
                markdown {
                    h1("QUERY")
                    +query
                    if (context.isNotEmpty()){
                        h1("CONTEXT")
                        +contextMarkdown
                    }
                    +"Project is located at ${fs.toAbsolutePathString(root)}"
                }
            }
        } ?: "Failed to develop code"
    }
}
