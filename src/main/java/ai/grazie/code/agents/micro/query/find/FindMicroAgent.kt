/*
 * Defines the "find" agent: a ReAct agent whose tools list, read and search files, with a system
 * prompt that names the project root. Each call to execute builds a user message naming the folder
 * to search and quoting the query, runs the base agent, and always returns text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown

/**
 * Read-only agent that searches the project at [root] for what a query describes, by path globs,
 * tokens and regular expressions, and reads what it finds.
 */
class FindMicroAgent<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    content: ContentSearchProvider.Scan<Path>,
    structure: StructureSearchProvider.Filter<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent("find", handler, executor) {
    /**
     * Every tool gets the read-only file system provider; the search tools also get the content or
     * structure search providers.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(ListFolderTool(fs))
        tool(ReadFilesTool(fs))
        tool(GlobSearchTool(structure, fs))
        tool(TokensSearchTool(content, structure, fs))
        tool(RegexSearchTool(content, fs))
    }

    override val model: LLModel = JetBrainsAIModels.OpenAI.GPT4oMini

    /**
     * Built once at construction with the root path rendered in, so the prompt names the project
     * root even when a query searches a subfolder.
     */
    override val prompt: Prompt = prompt("code-engine-find-agent") {
        system {
            markdown {
                +"You are a code search assistant: you find the files, folders and code that the query describes."
                +"The project is located at ${fs.toAbsolutePathString(root)}"
                bulleted {
                    item("Search paths by glob, content by tokens or regular expressions, and read files to confirm what you found")
                    item("Answer with the absolute paths found and short excerpts that show why they match")
                    item("Say plainly when nothing matches")
                }
            }
        }
    }

    /** Searches below [path] for what [query] describes. */
    suspend fun execute(query: String, path: Path): String = execute {
        // Runs the message DSL on the TextContentBuilder the base class supplies; a failed run
        // (null from the base) becomes "Search failed for query: …", so callers never get null.
        it.run {
            markdown {
                +"Find in ${fs.toAbsolutePathString(path)}:"
                blockquote(query)
            }
        }
    } ?: "Search failed for query: $query"
}
