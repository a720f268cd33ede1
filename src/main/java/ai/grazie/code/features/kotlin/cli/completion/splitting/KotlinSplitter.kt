/*
 * Parses Kotlin source into a syntax tree and turns it into a list of completion cut points.
 * createAllCuts builds one node splitter per configured strategy. It then rejects texts that hold
 * significant error elements or only comments and blank top-level content. Next it walks the
 * tree's descendants so every splitter proposes cuts for each node, and thins those cuts with
 * filters, some random and driven by the configuration's probabilities. The splitters and the
 * filters share the same configuration.random, so their draws interleave in one sequence.
 */
package ai.grazie.code.features.kotlin.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyOneSymbolInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyNonAlphanumericSymbolsInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.takeUntilInterruption
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt

import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import org.jetbrains.annotations.VisibleForTesting

object KotlinSplitter : TextSplitter {
    /**
     * The result is true when every node is a comment token or has blank text. An empty iterable
     * also gives true, so a file with no top-level nodes is rejected as empty.
     */
    private fun onlyCommentOrBlankElements(nodes: Iterable<SyntaxNode>): Boolean {
        return nodes.all { node ->
            node.elementTypeIn(KtTokens.COMMENTS) || node.text.isBlank()
        }
    }

    /**
     * An error element counts only if it is not blank and either spans several lines or sits on a
     * line with no private data marker.
     */
    private fun significantErrorElement(node: SyntaxNode, text: String, privateDataMarkers: Set<String>): Boolean {
        if (node.type != TokenType.ERROR_ELEMENT) return false
        if (node.text.isBlank()) return false

        if (!onTheSameLine(node.getStartOffsetAsInt(), node.getEndOffsetAsInt(), text)) {
            return true
        }
        // The slice runs from the beginning of the node's first line to the end of its last line,
        // so a marker anywhere on that line counts, even outside the node.
        val line = text.substring(
            Documents.getCurrentLineBeginning(text, node.getStartOffsetAsInt()),
            Documents.getCurrentLineEndExclusive(text, node.getEndOffsetAsInt(), false)
        )
        // A single-line error element is significant unless its line contains a private data marker.
        return privateDataMarkers.none { line.contains(it) }
    }

    @VisibleForTesting
    fun createAllCuts(text: String, configuration: SplittingConfiguration.File): List<CutPoint> {
        val node = parse2(KotlinPsiParser(), text)

        // Strategies map to splitters in configuration order, so cuts for one node come out
        // grouped by strategy in that order.
        val splitters = configuration.strategies.map { strategy ->
            when (strategy) {
                SplittingStrategy.MiddleOfToken -> KotlinMiddleOfTokenSplitter(
                    text = text,
                    random = configuration.random,
                    fastForwardNewlines = configuration.fastForwardNewlines,
                    endStrategy = configuration.endStrategy,
                    randomLineStrategyIntervalMax = configuration.randomLineStrategyIntervalMax,
                )

                SplittingStrategy.MiddleOfLine -> KotlinMiddleOfLineSplitter(
                    text = text,
                    random = configuration.random,
                    fastForwardNewlines = configuration.fastForwardNewlines,
                    endStrategy = configuration.endStrategy,
                    randomLineStrategyIntervalMax = configuration.randomLineStrategyIntervalMax,
                )

                SplittingStrategy.LineBeginning -> KotlinLineBeginningSplitter(
                    text = text,
                    random = configuration.random,
                    fastForwardNewlines = configuration.fastForwardNewlines,
                    endStrategy = configuration.endStrategy,
                    randomLineStrategyIntervalMax = configuration.randomLineStrategyIntervalMax,
                )

                SplittingStrategy.BlockBeginning -> {
                    // Block-beginning cuts are supported only with the All end strategy; any other
                    // value fails with IllegalArgumentException before any node is examined.
                    require(configuration.endStrategy == SplittingEndStrategy.All)
                    KotlinBlockBeginningSplitter(
                        text = text,
                        random = configuration.random,
                        fastForwardNewlines = configuration.fastForwardNewlines,
                    )
                }

                else -> throw IllegalArgumentException("Unsupported splitting strategy: $strategy")
            }
        }

        // The node list is collected once because it is scanned twice: first by the error check,
        // then by cut generation.
        val nodes = node.descendants().takeUntilInterruption().toList()

        require(nodes.none { significantErrorElement(it, text, configuration.privateDataMarkers) }) {
            "Error elements are not supported"
        }

        // Unlike the error check, which covers all descendants, this check looks only at the
        // root's direct children.
        require(!onlyCommentOrBlankElements(node.children().takeUntilInterruption().asIterable())) {
            "The text does not contain any meaningful content, only comments or blank elements"
        }

        // Error elements that passed the check are blank or marked; only the error node itself is
        // dropped here, and its descendants are still visited.
        return nodes
            .asSequence()
            .filterNot { it.type == TokenType.ERROR_ELEMENT }
            .takeUntilInterruption()
            .flatMap { currentNode -> splitters.flatMap { splitter -> splitter.processNode(currentNode) } }
            .filter { cut ->
                // For Immediate end strategy we will filter probabilistically
                val effectiveEndStrategy = cut.get(SPLITTING_END_STRATEGY_KEY)
                // A cut whose end strategy is Immediate survives with probability
                // emptyMiddleProbability, so 0.3 keeps about three in ten. Other cuts pass without
                // drawing a random number because of short-circuit evaluation.
                effectiveEndStrategy != SplittingEndStrategy.Immediate
                        || configuration.random.nextDouble() < configuration.emptyMiddleProbability
            }
            .filter { cut ->
                // Cuts whose suffix starts in a child scope are kept only if they are single-line middle cuts,
                // and then only with the hanging middle probability.
                val suffixStartsInTheChildScope = cut.get(SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY)
                // A random number is drawn only for child-scope cuts that are middle-of-line or
                // middle-of-token and single-line. All other child-scope cuts are dropped
                // outright, and cuts without the flag pass.
                suffixStartsInTheChildScope != true || (
                        (cut.type == SplittingStrategy.MiddleOfLine || cut.type == SplittingStrategy.MiddleOfToken)
                                && cut.get(SINGLE_LINE_CUT_KEY) == true
                                && configuration.random.nextDouble() < configuration.hangingMiddleProbability
                        )
            }
            .filterNot { cut -> onlyOneSymbolInTheFirstLine(text, cut) || onlyNonAlphanumericSymbolsInTheFirstLine(text, cut) }
            .takeUntilInterruption()
            .toList()
    }
}
