package ai.grazie.code.lsp.server.features.completion

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants

/**
 * Fits a raw model completion into the line around the caret: [allAttempts] proposes candidates
 * (text, characters after the caret it replaces, strategy), best first, and the first one that
 * [accepts] takes is the completion.
 */
abstract class BaseCompletionCase {
    enum class Strategy { APPEND, REPLACE, INSERT }

    /** Whether the document with [text] inserted at [offset], replacing [replaceLength] characters, is still sound code. */
    abstract fun accepts(document: String, offset: Int, text: String, replaceLength: Int): Boolean

    /** The whole completion, then with its last lines dropped one by one. */
    fun endOfLineCompletions(completion: CharSequence): Sequence<Pair<String, Int>> = lineCuts(completion).map { it to 0 }

    /** The whole completion replacing the rest of the line, which it already contains. */
    fun replaceEndOfLineCompletions(completion: CharSequence, suffixLength: Int): Sequence<Pair<String, Int>> =
        sequenceOf(completion.toString() to suffixLength)

    /** In the middle of a line only the completion's first line goes in, without a repeat of the text after the caret. */
    fun middleOfLineCompletions(linePrefix: String, completion: CharSequence, lineSuffix: String): Sequence<Pair<String, Int>> {
        // first() cannot throw, since even an empty completion yields one empty line.
        val firstLine = completion.lineSequence().first()
        val suffix = lineSuffix.trim()
        // For example, a suffix of ")" and a first line of "foo(x) " give "foo(x", so the existing
        // ")" is not doubled.
        val withoutRepeat = if (suffix.isNotEmpty() && firstLine.trimEnd().endsWith(suffix)) firstLine.trimEnd().removeSuffix(suffix) else firstLine
        return sequenceOf(withoutRepeat to 0)
    }

    /** Whether the characters of [sub] occur in [text] in the same order. */
    fun isSubSequence(sub: CharSequence, text: CharSequence): Boolean {
        var i = 0
        // Greedy matching: "ac" is found in "abc", but "ca" is not.
        for (c in text) if (i < sub.length && sub[i] == c) i++
        return i == sub.length
    }

    private fun lineCuts(completion: CharSequence): Sequence<String> {
        val lines = completion.lines()
        // For example, "a\nb\nc" yields "a\nb\nc", then "a\nb", then "a". An empty completion
        // yields one empty string.
        return (lines.size downTo 1).asSequence().map { lines.take(it).joinToString("\n") }
    }

    /** The completion for [offset] of [document] made of the model's [completion], or null when no candidate fits. */
    fun complete(document: String, offset: Int, completion: String): CompletionResult? {
        // At offset 0, lastIndexOf with -1 returns -1, so the line starts at 0.
        val lineStart = document.lastIndexOf('\n', offset - 1) + 1
        val lineEnd = document.indexOf('\n', offset).let { if (it < 0) document.length else it }
        val lineSuffix = document.substring(offset, lineEnd).trimEnd()
        // Blank candidates are dropped before accepts runs, so the parser never checks them.
        return allAttempts(lineSuffix, completion, document.substring(lineStart, offset))
            .firstOrNull { (text, replace, _) -> text.isNotBlank() && accepts(document, offset, text, replace) }
            ?.let { (text, replace, strategy) -> CompletionResult(text, strategy, replace) }
    }
}

/** Makes the completion case of a language. */
interface CompletionCaseFactory {
    fun createCase(): BaseCompletionCase
}

/**
 * minOf clamps the cut, so a replaceLength reaching past the end of the document does not throw.
 */
private fun FleetPsiParser.parseWith(document: String, offset: Int, text: String, replaceLength: Int): SyntaxNode =
    parse2(document.substring(0, offset) + text + document.substring(minOf(document.length, offset + replaceLength)))

/** Takes a completion only if the document has no more syntax errors with it than without it. */
class DefaultCheckErrorsCompletionCaseFactory(private val parser: () -> FleetPsiParser) : CompletionCaseFactory {
    private fun SyntaxNode.errors() = descendants().count { it.type == TokenType.ERROR_ELEMENT }

    override fun createCase(): BaseCompletionCase = object : BaseCompletionCase() {
        override fun accepts(document: String, offset: Int, text: String, replaceLength: Int): Boolean {
            val parser = parser()
            // Equal counts pass, so in code that is already broken a completion is taken if it
            // adds no new errors.
            return parser.parseWith(document, offset, text, replaceLength).errors() <= parser.parse2(document).errors()
        }
    }
}

/** Takes a completion only if it leaves no bracket pair of [pairs] less balanced than the document was. */
class DefaultCheckBalanceCompletionCaseFactory(
    private val parser: () -> FleetPsiParser,
    private val pairs: Map<IElementType, IElementType>,
) : CompletionCaseFactory {
    private fun SyntaxNode.imbalance(): Int {
        val types = descendants().map { it.type }.toList()
        // Only counts are compared, not order. Three "(" and one ")" give 2, and ")(" counts as
        // balanced.
        return pairs.entries.sumOf { (open, close) -> kotlin.math.abs(types.count { it == open } - types.count { it == close }) }
    }

    override fun createCase(): BaseCompletionCase = object : BaseCompletionCase() {
        override fun accepts(document: String, offset: Int, text: String, replaceLength: Int): Boolean {
            val parser = parser()
            return parser.parseWith(document, offset, text, replaceLength).imbalance() <= parser.parse2(document).imbalance()
        }
    }
}
