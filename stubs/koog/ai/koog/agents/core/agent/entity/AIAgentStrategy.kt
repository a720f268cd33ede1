// Stand-in for the agent framework's strategy graph: nodes joined by edges, subgraphs that run
// from their start node to their finish node, and the strategy as the outermost subgraph.
// Written from the callers in this tree.
package ai.koog.agents.core.agent.entity

import ai.koog.agents.core.agent.context.AIAgentContextBase

/** A value an edge passes on; null from an edge means the edge does not apply. */
class Some<T>(val value: T)

abstract class AIAgentNodeBase<TInput, TOutput> {
    abstract val name: String
    internal val edges = mutableListOf<AIAgentEdge<TOutput, *>>()

    fun addEdge(edge: AIAgentEdge<TOutput, *>) {
        edges.add(edge)
    }

    abstract suspend fun execute(context: AIAgentContextBase, input: TInput): TOutput

    @Suppress("UNCHECKED_CAST")
    internal suspend fun executeUnsafe(context: AIAgentContextBase, input: Any?): Any? = execute(context, input as TInput)
}

class AIAgentEdge<TOutput, TTarget>(
    val toNode: AIAgentNodeBase<TTarget, *>,
    private val forwardOutput: suspend AIAgentContextBase.(TOutput) -> Some<TTarget>?,
) {
    @Suppress("UNCHECKED_CAST")
    internal suspend fun forwardUnsafe(context: AIAgentContextBase, output: Any?): Some<TTarget>? =
        context.forwardOutput(output as TOutput)
}

class AIAgentNode<TInput, TOutput>(
    override val name: String,
    private val body: suspend AIAgentContextBase.(TInput) -> TOutput,
) : AIAgentNodeBase<TInput, TOutput>() {
    override suspend fun execute(context: AIAgentContextBase, input: TInput): TOutput {
        context.countIteration(name)
        return context.body(input)
    }
}

/** Passes the subgraph's input on unchanged. */
class StartNode<T>(subgraph: String) : AIAgentNodeBase<T, T>() {
    override val name = "__start__$subgraph"
    override suspend fun execute(context: AIAgentContextBase, input: T): T = input
}

/** Ends the subgraph; its input is the subgraph's output. */
class FinishNode<T>(subgraph: String) : AIAgentNodeBase<T, T>() {
    override val name = "__finish__$subgraph"
    override suspend fun execute(context: AIAgentContextBase, input: T): T = input
}

open class AIAgentSubgraph<TInput, TOutput>(
    override val name: String,
    val start: StartNode<TInput>,
    val finish: FinishNode<TOutput>,
) : AIAgentNodeBase<TInput, TOutput>() {
    /** Follows, from each node, the first edge whose condition holds, until the finish node. */
    @Suppress("UNCHECKED_CAST")
    override suspend fun execute(context: AIAgentContextBase, input: TInput): TOutput {
        var node: AIAgentNodeBase<*, *> = start
        var value: Any? = input
        while (true) {
            val output = node.executeUnsafe(context, value)
            if (node === finish) return output as TOutput
            var next: AIAgentEdge<*, *>? = null
            for (edge in node.edges) {
                val forwarded = edge.forwardUnsafe(context, output) ?: continue
                next = edge
                value = forwarded.value
                break
            }
            node = next?.toNode
                ?: throw IllegalStateException("Agent stuck in node ${node.name} of $name: no edge accepts its output")
        }
    }
}

class AIAgentStrategy(name: String, start: StartNode<String>, finish: FinishNode<String>) :
    AIAgentSubgraph<String, String>(name, start, finish)
