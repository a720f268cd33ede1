/*
 * Defines the "web-search" agent: a ReAct agent with the single web search tool and a research
 * system prompt. Each query is quoted into a user message and run by the base agent.
 */
package ai.grazie.code.agents.micro.query.search

import ai.grazie.code.agents.micro.base.MicroReactAgent
import ai.grazie.code.features.websearch.WebSearchFeature
import ai.grazie.code.features.websearch.WebSearchTool
import ai.jetbrains.code.prompt.llm.JetBrainsAIModels
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.markdown.markdown

/**
 * Agent that researches a question on the web with as many searches as it needs.
 */
class WebSearchMicroAgent(
    search: WebSearchFeature,
    handler: EventHandlerConfig.() -> Unit,
    executor: PromptExecutor,
) : MicroReactAgent("web-search", handler, executor) {
    /**
     * The agent can only search the web; it has no file or command tools.
     */
    override val tools: ToolRegistry = ToolRegistry {
        tool(WebSearchTool(search))
    }

    override val model: LLModel = JetBrainsAIModels.OpenAI.GPT4oMini

    /**
     * Built once at construction; the same system prompt serves every query.
     */
    override val prompt: Prompt = prompt("code-engine-web-search-agent") {
        system {
            markdown {
                +"You are a research assistant: you answer the query with facts found on the web."
                bulleted {
                    item("Search with several focused queries when one is not enough")
                    item("Answer concisely and name the URLs your answer rests on")
                }
            }
        }
    }

    /**
     * Returns null when the run fails, unlike FindMicroAgent.execute; WebSearchMicroAgentTool
     * supplies the failure text.
     */
    suspend fun execute(query: String): String? = execute {
        it.run {
            markdown {
                +"Research the following query on the web:"
                blockquote(query)
            }
        }
    }
}
