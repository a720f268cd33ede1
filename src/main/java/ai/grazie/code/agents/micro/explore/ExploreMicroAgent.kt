/*
 * Builds a repository-exploration agent that reads the project under `root` through a read-only
 * file system provider and answers with a markdown summary. Before the model's ReAct loop starts,
 * the prefill step lists the root folder and reads README and likely build files it finds, so
 * their contents are already in the conversation. The model can then list folders and read files
 * only through the two registered tools. `execute()` sends a fixed request naming the root path
 * and returns the model's answer, or a fixed failure message.
 */
package ai.grazie.code.agents.micro.explore

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.agents.micro.prefill.model.prefill
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.FileSystemReadTools
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.jetbrains.code.agents.micro.prefill.code.isLikelyBuildFile
import ai.jetbrains.code.agents.micro.prefill.code.isReadme
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown

class ExploreMicroAgent<Path>(
    private val root: Path,
    private val fs: FileSystemProvider.ReadOnly<Path>,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent("explore", handler, executor) {
    /**
     * The same tool instances are registered below and called directly by the prefill step, so
     * both paths use one provider.
     */
    private val list = ListFolderTool(fs)

    private val read = ReadFilesTool(fs)

    override val tools = ToolRegistry {
        with(FileSystemReadTools) {
            tool(list)
            tool(read)
        }
    }

    override val react = ReActStrategy.Config(
        prefill = ReActStrategy.Config.Prefill(
            prefill = { environment, prompt, input ->
                prefill(environment, prompt) {
                    // Lists the root with a depth argument of 2, passing the path as an absolute
                    // string. If this call returns null, the prefill ends here and no README or
                    // build file is read.
                    val listed = execute(list, ListFolderTool.Args(fs.toAbsolutePathString(root), 2)) ?: return@prefill

                    // Submit README.md file
                    listed.root.visit(2) {
                        if (it is FileSystemEntry.File && it.isReadme()) {
                            execute(read, ReadFilesTool.Args(it.path))
                        }
                    }

                    // Submit possible build file
                    listed.root.visit(1) {
                        if (it is FileSystemEntry.File && it.isLikelyBuildFile()) {
                            execute(read, ReadFilesTool.Args(it.path))
                        }
                    }
                }
            }
        )
    )

    /**
     * The model is fixed here and does not depend on the caller's executor settings.
     */
    override val model: LLModel = JetBrainsAIModels.OpenAI.GPT4oMini

    /**
     * The system prompt fixes the workflow and six named output sections. Changing the section
     * list changes the shape of every summary this agent returns.
     */
    override val prompt: Prompt = prompt(
        "code-engine-explore-agent"
    ) {
        system {
            markdown {
                +"You are a repository exploration assistant that analyzes codebases and provides concise, structured summaries."
                +"Based on the provided query and your exploration of the repository, you will generate a comprehensive overview of the project."
                +"For maximum effectiveness utilize parallel tool calling whenever possible"
                newline()
                +"The phases of the development workflow are outlined below:"
                h2("EXPLORATION PROCESS")
                bulleted {
                    item("Examine key files like README.md, build files, and configuration files first")
                    item("Identify the project's main purpose and target audience")
                    item("Map out the major modules and their relationships")
                    item("Determine how the project is built, tested, and linted, provide actionable commands to do it")
                    item("Identify major versions of dependencies, libraries and frameworks used in the project")
                    item("Identify coding conventions and practices used in the project")
                }
                h2("KEY PRINCIPLES")
                bulleted {
                    item("Provide factual information based on actual code and documentation")
                    item("Organize information in a structured, easy-to-understand format")
                    item("Highlight unique or notable aspects of the project")
                    item("Include technical details that would be relevant to developers")
                }
                br()
                h2("STRUCTURED OUTPUT")
                +"Your summary should include the following sections:"
                numbered {
                    item("**Project Overview**: Brief description of what the project is and does")
                    item("**Target Audience**: Who the project is intended for")
                    item("**Major Modules**: Key components and their relationships")
                    item("**Build System**: How the project is built, tested and deployed")
                    item("**Development Practices**: Testing, linting, and coding conventions")
                    item("**Notable Features**: Any unique or interesting aspects of the project")
                }
            }
        }
    }

    /**
     * The user message embeds the absolute root path so the model knows where to point its tool
     * calls. A null result from the base `execute` becomes a plain failure string, so callers
     * always get text and must compare it to detect failure.
     */
    suspend fun execute(): String = execute {
        it.run {
            markdown {
                +"Provide a concise but comprehensive summary of the repository, focusing on its structure, purpose, and development practices."
                +"Your project is located at ${fs.toAbsolutePathString(root)}"
            }
        }
    } ?: "Repository exploration failed."
}
