/*
 * Produces the cut points for Java source text. Each configured strategy becomes a Java-specific
 * splitter, and the text is parsed into a syntax tree. Text that has significant error elements,
 * or whose top-level children are only comments or blank space, is rejected. Every splitter is
 * then asked for cuts at each non-error node, in tree order. The results are filtered by random
 * draws from `configuration.random` and by first-line checks, so the output depends on the seed,
 * the node order and the strategy order together.
 */
package ai.grazie.code.features.java.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SPLITTING_END_STRATEGY_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY
import ai.grazie.code.features.common.cli.completion.splitting.SINGLE_LINE_CUT_KEY
import ai.grazie.code.features.common.cli.completion.splitting.onlyNonAlphanumericSymbolsInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.onlyOneSymbolInTheFirstLine
import ai.grazie.code.features.common.cli.completion.splitting.onTheSameLine
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.TextSplitter
import ai.grazie.code.features.common.cli.completion.splitting.takeUntilInterruption
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.startOffsetAsInt

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaDocTokenType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants

import org.jetbrains.annotations.VisibleForTesting

object JavaSplitter : TextSplitter {
    @VisibleForTesting
    fun createAllCuts(
        text: String,
        configuration: SplittingConfiguration.File
    ): List<CutPoint> {
        // The splitters are built before parsing, so an unsupported strategy throws
        // `IllegalArgumentException` even for valid text. Their list order sets the order of cuts
        // produced for each node.
        val strategies = configuration.strategies.map { strategy ->
            when (strategy) {
                // Block-beginning splitting is allowed only with end strategy `All`; `require`
                // throws otherwise. This splitter never receives the end strategy or the interval
                // maximum.
                SplittingStrategy.BlockBeginning ->
                    require(configuration.endStrategy == SplittingEndStrategy.All).let {
                        JavaBlockBeginningSplitter(text, configuration.random, configuration.fastForwardNewlines)
                    }

                SplittingStrategy.LineBeginning -> JavaLineBeginningSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )

                SplittingStrategy.MiddleOfLine -> JavaMiddleOfLineSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )

                SplittingStrategy.MiddleOfToken -> JavaMiddleOfTokenSplitter(
                    text,
                    configuration.random,
                    configuration.fastForwardNewlines,
                    configuration.endStrategy,
                    configuration.randomLineStrategyIntervalMax
                )

                else -> throw IllegalArgumentException("Unsupported splitting strategy: $strategy")
            }
        }

        val parsingResult = parse2(JavaPsiParser(), text)

        // The full list of descendants is built up front, because it is scanned twice: once for
        // the error check and once for cut generation.
        val allNodes = parsingResult
            .descendants()
            .takeUntilInterruption()
            .toList()

        // The whole text is rejected if any error element counts as significant, as decided by
        // `significantErrorElement`.
        require(!allNodes.any { it.significantErrorElement(text, configuration.privateDataMarkers) }) {
            "Error elements are not supported"
        }
        // Only the direct children of the root are checked, so a file with just a Javadoc block
        // and blank lines fails this check.
        require(!onlyCommentOrBlankElements(parsingResult.children().takeUntilInterruption().asIterable())) {
            "The text does not contain any meaningful content, only comments or blank elements"
        }

        return allNodes
            .asSequence()
            .filterNot { it.type == TokenType.ERROR_ELEMENT }
            .takeUntilInterruption()
            .flatMap { node ->
                strategies.flatMap { it.processNode(node) }
            }
            .filter {
                // Cuts with end strategy `Immediate` survive with probability
                // `emptyMiddleProbability`; at 0.2, roughly one in five is kept. Because of
                // short-circuiting, a random number is drawn only for these cuts.
                it[SPLITTING_END_STRATEGY_KEY] != SplittingEndStrategy.Immediate
                        || configuration.random.nextDouble() < configuration.emptyMiddleProbability
            }
            .filter {
                val suffixStartsInTheChildScope = it[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY]
                // A cut whose suffix starts in a child scope is kept only if it is middle-of-line
                // or middle-of-token, is marked single-line, and wins a draw against
                // `hangingMiddleProbability`. A missing key is treated like false, so such a cut
                // passes.
                suffixStartsInTheChildScope != true || ((it.type == SplittingStrategy.MiddleOfLine || it.type == SplittingStrategy.MiddleOfToken)
                        && it[SINGLE_LINE_CUT_KEY] == true
                        && configuration.random.nextDouble() < configuration.hangingMiddleProbability)
            }
            .filterNot {
                // Cuts for which either first-line helper returns true are dropped after all
                // random filtering, so they still consume draws.
                onlyOneSymbolInTheFirstLine(text, it) || onlyNonAlphanumericSymbolsInTheFirstLine(text, it)
            }
            .takeUntilInterruption()
            .toList()
    }

    /**
     * Returns true when every node is a comment or Javadoc token, whitespace, or has blank text.
     * An empty input also yields true, so empty text is rejected as well.
     */
    private fun onlyCommentOrBlankElements(nodes: Iterable<SyntaxNode>): Boolean {
        val comments = TokenSet.orSet(
            TokenSet.create(
                BasicJavaDocElementType.DOC_COMMENT,
                JavaTokenType.END_OF_LINE_COMMENT,
                JavaTokenType.C_STYLE_COMMENT,
                TokenType.WHITE_SPACE
            ),
            JavaDocTokenType.ALL_JAVADOC_TOKENS
        )

        return nodes.all { it.elementTypeIn(comments) || it.text.isBlank() }
    }

    private fun SyntaxNode.significantErrorElement(text: String, privateDataMarkers: Set<String>): Boolean {
        // Only error elements can be significant.
        if (type != TokenType.ERROR_ELEMENT) {
            return false
        }

        if (this.text.isBlank()) {
            return false
        }

        // An error that spans several lines is always significant, whatever markers are present.
        if (!onTheSameLine(startOffsetAsInt, endOffsetAsInt, text)) {
            return true
        }

        // The lines covering the error are taken without the trailing newline.
        val lineWithError = text.substring(
            Documents.getCurrentLineBeginning(text, startOffsetAsInt),
            Documents.getCurrentLineEndExclusive(text, endOffsetAsInt, includeNewLine = false)
        )

        // A single-line error is tolerated only if its line contains a private-data marker. With
        // an empty marker set, every non-blank single-line error is significant.
        return privateDataMarkers.none { lineWithError.contains(it) }
    }
}
