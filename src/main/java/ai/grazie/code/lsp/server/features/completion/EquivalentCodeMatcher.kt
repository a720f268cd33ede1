/*
 * Checks whether text begins or ends with the same code as a run of syntax leaves, ignoring
 * whitespace around tokens. It walks leaves rightward or leftward between two tokens, cutting the
 * boundary tokens at their offsets, and consumes the text against each token's trimmed text. A
 * mismatch gives (false, 0), and a full walk gives (true, characters consumed).
 */
package ai.grazie.code.lsp.server.features.completion

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.com.jetbrains.lang.syntax.leafRight
import kotlin.math.abs

class EquivalentCodeMatcher {
    fun checkCodeStartsWith(code: CharSequence, codeBlock: CodeBlock): Pair<Boolean, Int> {
        return checkEquivalent(Direction.LeftToRight, codeBlock.tokenStart, codeBlock.tokenStartOffset, codeBlock.tokenEnd, codeBlock.tokenEndOffset, code)
    }

    /**
     * Walks leftward from the end token, so the start and end arguments are swapped.
     */
    fun checkCodeEndsWith(code: CharSequence, codeBlock: CodeBlock): Pair<Boolean, Int> {
        return checkEquivalent(Direction.RightToLeft, codeBlock.tokenEnd, codeBlock.tokenEndOffset, codeBlock.tokenStart, codeBlock.tokenStartOffset, code)
    }

    private fun checkEquivalent(
        direction: Direction,
        startToken: SyntaxNode,
        startTokenOffset: Long,
        endToken: SyntaxNode,
        endTokenOffset: Long,
        textToInsert: CharSequence
    ): Pair<Boolean, Int> {

        // The text index starts at 0 left to right, or at the last index right to left.
        var positionInText = if (direction == Direction.LeftToRight) 0 else textToInsert.length - 1

        fun tryReadCurrent(): Char? {
            return if (positionInText >= 0 && positionInText < textToInsert.length) textToInsert[positionInText] else null
        }

        fun moveNext() {
            when (direction) {
                Direction.LeftToRight -> positionInText++
                Direction.RightToLeft -> positionInText--
            }
        }

        var token = startToken
        while (true) {
            // Skips whitespace in the text before each token, so spacing between tokens never
            // matters.
            while (true) {
                val c = tryReadCurrent() ?: break
                if (!c.isWhitespace()) break
                moveNext()
            }

            // Only leaves whose trimmed text is empty are skipped.
            if (!isTokenWhitespaceOrComment(token)) {
                var tokenText = token.text.toString()

                // Cuts only when the offset is between 1 and the token length minus one. For
                // example, offset 2 in "foobar" keeps "obar" left to right and "fo" right to left.
                if (token == startToken && startTokenOffset >= 1 && startTokenOffset < tokenText.length) {
                    tokenText = when (direction) {
                        Direction.LeftToRight -> tokenText.substring(startTokenOffset.toInt())
                        Direction.RightToLeft -> tokenText.substring(0, startTokenOffset.toInt())
                    }
                }

                // Both offsets count from the token's start; left to right, the start cut above has
                // already dropped the characters before the start offset.
                val shift = if (direction == Direction.LeftToRight) token.text.length - tokenText.length else 0
                // Left to right, with "foobar" as both start and end, start 2 and end 5 give
                // "obar", shift 2 and then "oba".
                if (token == endToken && endTokenOffset >= 1 && endTokenOffset - shift < tokenText.length) {
                    tokenText = when (direction) {
                        Direction.LeftToRight -> tokenText.substring(0, endTokenOffset.toInt() - shift)
                        Direction.RightToLeft -> tokenText.substring(endTokenOffset.toInt())
                    }
                }

                // Because the token is trimmed, whitespace at token edges is never required in the
                // text.
                tokenText = tokenText.trim()
                val charSequence = when (direction) {
                    Direction.LeftToRight -> tokenText.asSequence()
                    // Reads the token backward to match text read from its end.
                    Direction.RightToLeft -> tokenText.asSequence().toList().asReversed().asSequence()
                }
                for (c in charSequence) {
                    val cur = tryReadCurrent()
                    if (cur == null || cur != c) {
                        return Pair(first = false, second = 0)
                    }
                    moveNext()
                }
            }

            // Stops after the end token, or when there is no neighbouring leaf; leftover text
            // still counts as a match.
            if (token == endToken) break
            token = when (direction) {
                Direction.LeftToRight -> token.leafRight()
                Direction.RightToLeft -> token.leafLeft()
            } ?: break
        }


        // Gives the distance moved. For example, "  ab" consumed left to right ends at 4, and
        // right to left goes from 3 to -1, so both give 4.
        val commonLength = abs(positionInText - if (direction == Direction.LeftToRight) 0 else textToInsert.length - 1)
        return Pair(first = true, second = commonLength)
    }

    /**
     * True when the token's text is empty or only whitespace.
     */
    fun isTokenWhitespaceOrComment(token: SyntaxNode): Boolean {
        return token.text.trim().isEmpty()
    }

    private enum class Direction {
        LeftToRight,
        RightToLeft,
    }
}
