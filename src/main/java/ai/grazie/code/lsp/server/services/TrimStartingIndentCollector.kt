package ai.grazie.code.lsp.server.services

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Strips the leading indentation of a streamed text. All state lives in shared refs so it carries
 * across chunks and across collector instances wrapping the same stream.
 */
internal class TrimStartingIndentCollector(
    private val countingIndent: Ref.BooleanRef,
    private val currentIndent: Ref.IntRef,
    private val excessiveIndent: Ref.ObjectRef<Int?>,
    private val collector: FlowCollector<String>,
    private val afterNewline: Ref.BooleanRef
) : FlowCollector<String> {
    override suspend fun emit(chunk: String) {
        var i = 0

        while (i < chunk.length) {
            val currentChar = chunk[i]
            when {
                // Handle initial phase before the first non-whitespace character of the stream
                countingIndent.element -> {
                    when {
                        currentChar.isWhitespace() && currentChar != '\n' -> {
                            // Continue accumulating indent count
                            currentIndent.element++
                        }

                        currentChar != '\n' -> {
                            // Found first non-whitespace character; its indent becomes the excessive indent
                            countingIndent.element = false
                            // Recorded only once, since countingIndent is never set back to true
                            // here.
                            excessiveIndent.element = currentIndent.element
                            // Emit rest of the chunk as-is and return
                            collector.emit(chunk.substring(i))
                            // The rest of the chunk goes out whole; later newlines in it are not
                            // scanned, so afterNewline stays false until a later chunk.
                            return
                        }

                        else -> {
                            // Newline encountered - reset indent count
                            currentIndent.element = 0
                        }
                    }
                    i++
                }
                afterNewline.element -> {
                    when {
                        currentChar.isWhitespace() && currentChar != '\n' -> {
                            // Accumulate indent
                            currentIndent.element++
                        }

                        currentChar != '\n' -> {
                            // Found first non-whitespace character - line contains more than just whitespace
                            afterNewline.element = false
                            // Indent at least as deep as the first line's is emitted without the
                            // first line's indent. The i check keeps the substring start from going
                            // below zero when the indent was counted in an earlier chunk.
                            val extraIndent = currentIndent.element - (excessiveIndent.element ?: 0)
                            if (currentIndent.element > 0 && extraIndent >= 0 && i >= extraIndent) {
                                collector.emit(chunk.substring(i - extraIndent))
                            } else {
                                // Otherwise emit with the accumulated indentation restored
                                val indentStr = " ".repeat(currentIndent.element)
                                // Shallower indent, or indent carried over from an earlier chunk,
                                // is rebuilt as spaces, so tabs come out as single spaces.
                                collector.emit(indentStr + chunk.substring(i))
                            }
                            return
                        }

                        else -> {
                            // New line - reset indent count; the blank line is kept
                            currentIndent.element = 0
                            collector.emit("\n")
                        }
                    }
                    i++
                }
                currentChar == '\n' -> {
                    // End of a line with content
                    // Emit chunk up to newline (inclusive), then set state to after newline
                    collector.emit(chunk.substring(0, i + 1))
                    // The next chunk starts in the indent-counting branch, so indent split across
                    // chunks is still counted.
                    afterNewline.element = true
                    currentIndent.element = 0
                    i++
                }
                else -> {
                    // Text with no newline is held back until the last char and then sent as the
                    // full chunk. A chunk like "a\nb" therefore sends "a\n" and then "a\nb", so
                    // text before an inner newline can go out twice.
                    if (i == chunk.length - 1) {
                        // If end of chunk, emit it regardless
                        collector.emit(chunk)
                    }
                    i++
                }
            }
        }
    }

}
