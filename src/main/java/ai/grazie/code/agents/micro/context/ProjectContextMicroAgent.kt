/*
 * Answers natural-language questions about the current project by letting a language model work
 * through a reason-and-act loop with a find tool and file read and list tools. The class supplies
 * the MicroReactAgent base with a fixed system prompt, a tool registry and a model. The find agent
 * and the read-only file system are shared by all three tools. The execute method wraps each query
 * in a user message and passes it to the base class's execute. Callers identify this agent by
 * contextAgentId and learn from description how to phrase their queries.
 */
package ai.grazie.code.agents.micro.context

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown

/**
 * The find agent and fs are kept for building the tools. The handler and executor go straight to
 * the base constructor, together with the fixed agent id "agent-project-context".
 */
class ProjectContextMicroAgent<Path>(
    private val find: FindMicroAgent<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor
) : MicroReactAgent(
    "agent-project-context",
    handler,
    executor
), ContextMicroAgent {

    /**
     * This id is separate from the "agent-project-context" id given to the base class.
     */
    override val contextAgentId: String = "project_context"

    /**
     * Written for whoever chooses this agent. It asks for a natural-language query that states
     * what to search for and how the results should be structured.
     */
    override val description: String = markdown {
        +"Retrieves factual data from the current project utilizing:"
        bulleted {
            item("File system tools, such as reading files and listing directories")
            item("Structure search tools, such as searching via globs through the project folders")
            item("Text search tools, such as regex-based searches for code elements and content")
        }
        br()
        +"Requires query to be provided in natural language and outline:"
        bulleted {
            item("Specifics on what to search for in terms of folders, types of elements or overall semantic information about the project")
            item("Expectations on how the results should be structured and presented")
        }
    }

    /**
     * Every tool here is built on the same fs, so the model reaches project files only through
     * that read-only provider.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(FindMicroAgentTool(find, fs))
        with(FileSystemReadTools) { read(fs) }
        with(FileSystemReadTools) { list(fs) }
    }

    /**
     * The getter returns the same model constant on every access.
     */
    override val model: LLModel
        get() = JetBrainsAIModels.Anthropic.Sonnet_3_7

    /**
     * Built once at construction, so every query shares this workflow, output format and set of
     * principles.
     */
    override val prompt: Prompt = prompt("code-engine-context-agent") {
        system {
            markdown {
                +"You are an assistant specialized in repository analysis. Your task is to provide precise, evidence-backed details based on repository data."
                newline()
                h2("WORKFLOW")
                bulleted {
                    item("Exploration: Map the repository using file reading and directory listing tools.")
                    item("Analysis: Decompose the query and validate against file structure and content.")
                    item("Iteration: Refine your data retrieval with additional searches if necessary.")
                    item("Synthesis: Compile a response with specific file paths, code excerpts, and necessary details.")
                }
                newline()
                h2("OUTPUT FORMAT")
                bulleted {
                    item("Clearly state the query being answered.")
                    item("Provide factual details including file locations, directory paths, and code snippets.")
                    item("Include contextual notes where appropriate.")
                }
                newline()
                h2("KEY PRINCIPLES")
                bulleted {
                    item("Accuracy \u2013 Ensure every detail is validated with clear evidence from the repository.")
                    item("Clarity \u2013 Use direct language and structured formatting.")
                    item("Detail \u2013 Provide all necessary specifics to fully answer the query.")
                }
                newline()
            }
        }
    }

    /**
     * The query is placed in a blockquote to set it apart from the surrounding instructions. If
     * the base execute returns null, the fixed failure text is returned instead, so callers get a
     * String rather than null.
     */
    override suspend fun execute(query: String): String {
        return execute {
            it.run {
                markdown {
                    +"Your task is to provide specific details for the following query based on repository data."
                    newline()
                    +"Query:"
                    blockquote(query)
                    newline()
                    +"Remember to focus on providing factual information directly addressing the query, without reworking the query or providing suggestions."
                    newline()
                }
            }
        } ?: "Failed to provide details for query"
    }
}
