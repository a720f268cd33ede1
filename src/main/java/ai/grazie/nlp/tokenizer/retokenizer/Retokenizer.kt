/*
 * Rewrites a wrapped tokenizer's output by overlaying a second token list that a subclass produces
 * from it. tokenize runs the wrapped tokenizer, passes its tokens to retokenize, sorts the result
 * by start offset, and hands both lists to a single-pass merge. Base tokens that overlap a
 * retokenized token are cut so the retokenized range is emitted whole. Leftover base fragments are
 * pushed back onto the input to meet later retokenized tokens.
 */
package ai.grazie.nlp.tokenizer.retokenizer

import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer
import ai.grazie.nlp.tokenizer.Tokenizer.Token
import ai.grazie.text.Text
import ai.grazie.utils.IteratorWithCurrent
import ai.grazie.utils.PrependableIterator
import ai.grazie.nlp.utils.checkedEndExclusive
import ai.grazie.nlp.utils.startExclusive
import ai.grazie.nlp.utils.inside
import ai.grazie.nlp.utils.intersects

abstract class Retokenizer(protected open val tokenizer: NonDestructiveTokenizer) : NonDestructiveTokenizer {
    /**
     * Receives the original text and the wrapped tokenizer's tokens; the result may be in any
     * order because tokenize sorts it.
     */
    abstract fun retokenize(text: CharSequence, tokens: List<Token>): List<Token>

    override fun tokenize(text: Text): List<Token> {
        val tokenized: List<Token> = tokenizer.tokenize(text)

        // The merge walks both lists forward once, so retokenized tokens must be ordered by start
        // offset.
        val retokenized: List<Token> = retokenize(text, tokenized).sortedBy { it.range.first }

        return merge(text, tokenized, retokenized)
    }

    protected fun mergeSequences(text: CharSequence, initialTokens: Sequence<Token>, retokenizedTokens: Sequence<Token>): Sequence<Token> {
        // Moves past the current retokenized token and every following one that starts at or
        // before its last index, so retokenized tokens overlapping an already handled one are
        // dropped.
        fun advanceRetokenized(retokenizedIterator: IteratorWithCurrent<Token>) {
            val finished = retokenizedIterator.current()

            do {
                retokenizedIterator.advance()
            } while (retokenizedIterator.hasCurrent() && retokenizedIterator.current().range.first <= finished.range.last)
        }

        val retokenizedIterator = IteratorWithCurrent(retokenizedTokens.iterator())
        // With no retokenized tokens the base tokens pass through unchanged.
        if (retokenizedIterator.done()) return initialTokens;
        retokenizedIterator.advance()

        val initialIterator = PrependableIterator(initialTokens.iterator())

        return sequence {
            // When afterCenter is set, center holds the tail of a base token that ran past the
            // current retokenized token; the next pass re-queues it as a token, then advances the
            // retokenized side.
            var afterCenter = false
            var center: IntRange? = null
            while (true) {
                if (afterCenter) {
                    center!!.takeIf { !it.isEmpty() }?.let {
                        @Suppress("NestedLambdaShadowedImplicitParameter")
                        initialIterator.prepend(Token(text.substring(it), it))
                    }
                    advanceRetokenized(retokenizedIterator)
                    afterCenter = false
                    continue
                }

                if (!initialIterator.hasNext()) return@sequence
                val initial = initialIterator.next()

                if (retokenizedIterator.done()) { yield(initial); continue }
                val current = retokenizedIterator.current()

                if (!initial.range.intersects(current.range)) {
                    // Base token lies wholly after the retokenized one: advance the retokenized
                    // side and retry the same base token against the next one.
                    if (initial.range.first > current.range.last) {
                        advanceRetokenized(retokenizedIterator)
                        initialIterator.prepend(initial)
                    } else yield(initial)
                    continue
                }

                // Retokenized token began earlier, so this base token is overlapped by it.
                if (initial.range.first > current.range.first) {
                    if (initial.range.last < current.range.last) {
                        // initial tokens were overlapped and will be ignored
                        continue
                    } else if (initial.range.last == current.range.last) {
                        advanceRetokenized(retokenizedIterator)
                        continue
                    } else if (initial.range.last > current.range.last) {
                        val left = IntRange(current.range.last, initial.range.startExclusive)
                        // Example: base 5..9 against retokenized 3..6 gives center 7..9, which is
                        // re-queued to be compared with the next retokenized token.
                        center = IntRange(current.range.checkedEndExclusive, initial.range.last)
                        if (!left.isEmpty()) yield(Token(text.substring(left), left))
                        afterCenter = true
                        continue
                    }
                }

                // will split to 3 parts
                if (current.range inside initial.range) {
                    val left = IntRange(initial.range.first, current.range.first - 1)
                    val center = current.range
                    val right = IntRange(current.range.checkedEndExclusive, initial.range.last)
                    // Example: base 0..9 with retokenized 3..5 yields 0..2 and 3..5 and re-queues
                    // 6..9; on the next pass 6..9 lies past 3..5, which advances the retokenized
                    // side.
                    if (!right.isEmpty()) initialIterator.prepend(Token(text.substring(right), right))
                    yieldAll(listOf(left, center).filterNot { it.isEmpty() }.map { Token(text.substring(it), it) })
                    continue
                }

                // will split to 2 parts
                if (
                    !(initial.range.first <= current.range.last && current.range.last <= initial.range.last)
                    && initial.range.first <= current.range.first && current.range.first <= initial.range.last
                ) {
                    val left = IntRange(initial.range.first, current.range.first - 1)
                    val right = current.range
                    // Emits the whole retokenized range even past the base token's end; later base
                    // tokens inside it are dropped or trimmed by the branch above. Example: base
                    // 0..4 with retokenized 3..7 yields 0..2 and 3..7.
                    yieldAll(listOf(left, right).filterNot { it.isEmpty() }.map { Token(text.substring(it), it) })
                    continue
                }

                // Reached only when none of the overlap cases above match.
                error("Unexpected situation, current: ${current.range} and initial: ${initial.range}")
            }
        }
    }

    protected fun merge(text: CharSequence, initialTokens: List<Token>, retokenizedTokens: List<Token>): List<Token> {
        // The lazy sequence is consumed fully here into a list.
        return mergeSequences(
                text,
                initialTokens.asSequence(),
                retokenizedTokens.asSequence()
        ).toList()
    }
}
