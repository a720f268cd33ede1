// Stand-in for the agent framework's strategy DSL: `strategy(id) { ... }`, nodes and subgraphs
// declared with `by`, and edges built with `forwardTo`. Written from the callers in this tree.
package ai.koog.agents.core.dsl.builder

import ai.koog.agents.core.agent.context.AIAgentContextBase
import ai.koog.agents.core.agent.entity.AIAgentEdge
import ai.koog.agents.core.agent.entity.AIAgentNode
import ai.koog.agents.core.agent.entity.AIAgentNodeBase
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.koog.agents.core.agent.entity.AIAgentSubgraph
import ai.koog.agents.core.agent.entity.FinishNode
import ai.koog.agents.core.agent.entity.Some
import ai.koog.agents.core.agent.entity.StartNode
import kotlin.reflect.KProperty

abstract class AIAgentSubgraphBuilderBase<TInput, TOutput>(protected val graphName: String) {
    val nodeStart: StartNode<TInput> = StartNode(graphName)
    val nodeFinish: FinishNode<TOutput> = FinishNode(graphName)

    fun <I, O> node(execute: suspend AIAgentContextBase.(I) -> O): AIAgentNodeDelegate<I, O> =
        AIAgentNodeDelegate { AIAgentNode(it, execute) }

    fun <I, O> subgraph(define: AIAgentSubgraphBuilder<I, O>.() -> Unit): AIAgentSubgraphDelegateBase<I, O> =
        AIAgentSubgraphDelegateBase { AIAgentSubgraphBuilder<I, O>(it).apply(define).build() }

    fun <From, To> edge(edgeIntermediate: AIAgentEdgeBuilderIntermediate<From, To, To>) {
        edgeIntermediate.fromNode.addEdge(AIAgentEdge(edgeIntermediate.toNode, edgeIntermediate.forwardOutput))
    }

    /** An unconditional edge; returns [next] so steps chain. */
    infix fun <I, O, R> AIAgentNodeBase<I, O>.then(next: AIAgentNodeBase<O, R>): AIAgentNodeBase<O, R> {
        edge(this forwardTo next)
        return next
    }
}

class AIAgentSubgraphBuilder<TInput, TOutput>(name: String) : AIAgentSubgraphBuilderBase<TInput, TOutput>(name) {
    fun build(): AIAgentSubgraph<TInput, TOutput> = AIAgentSubgraph(graphName, nodeStart, nodeFinish)
}

class AIAgentStrategyBuilder(name: String) : AIAgentSubgraphBuilderBase<String, String>(name) {
    fun build(): AIAgentStrategy = AIAgentStrategy(graphName, nodeStart, nodeFinish)
}

fun strategy(name: String, init: AIAgentStrategyBuilder.() -> Unit): AIAgentStrategy =
    AIAgentStrategyBuilder(name).apply(init).build()

/** Creates the node once, named after the property it is bound to. */
class AIAgentNodeDelegate<I, O>(private val create: (String) -> AIAgentNodeBase<I, O>) {
    private var node: AIAgentNodeBase<I, O>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): AIAgentNodeBase<I, O> =
        node ?: create(property.name).also { node = it }
}

class AIAgentSubgraphDelegateBase<I, O>(private val create: (String) -> AIAgentSubgraph<I, O>) {
    private var subgraph: AIAgentSubgraph<I, O>? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): AIAgentSubgraph<I, O> =
        subgraph ?: create(property.name).also { subgraph = it }
}

/** An edge being built: which outputs of [fromNode] it accepts and what it hands to [toNode]. */
class AIAgentEdgeBuilderIntermediate<IncomingOutput, IntermediateOutput, OutgoingInput>(
    val fromNode: AIAgentNodeBase<*, IncomingOutput>,
    val toNode: AIAgentNodeBase<OutgoingInput, *>,
    val forwardOutput: suspend AIAgentContextBase.(IncomingOutput) -> Some<IntermediateOutput>?,
) {
    /** Keeps the edge for outputs [block] maps to a value, dropping it for those it maps to null. */
    fun <T> mapOrSkip(block: suspend AIAgentContextBase.(IntermediateOutput) -> Some<T>?) =
        AIAgentEdgeBuilderIntermediate<IncomingOutput, T, OutgoingInput>(fromNode, toNode) { output ->
            forwardOutput(output)?.let { block(it.value) }
        }

    infix fun onCondition(block: suspend AIAgentContextBase.(IntermediateOutput) -> Boolean) =
        mapOrSkip { if (block(it)) Some(it) else null }

    infix fun <T> transformed(block: suspend AIAgentContextBase.(IntermediateOutput) -> T) =
        mapOrSkip { Some(block(it)) }
}

infix fun <IncomingOutput, OutgoingInput> AIAgentNodeBase<*, IncomingOutput>.forwardTo(
    other: AIAgentNodeBase<OutgoingInput, *>
): AIAgentEdgeBuilderIntermediate<IncomingOutput, IncomingOutput, OutgoingInput> =
    AIAgentEdgeBuilderIntermediate(this, other) { Some(it) }
