/*
 * Decides whether an inline completion at a cursor offset may span several lines, parses Java,
 * Python or Kotlin source into a syntax tree, and logs completion post-processing. The multiline
 * check reads only the raw text around the offset and needs no parsing. Parsing picks a parser by
 * language. The three languages in PARSEABLE_LANGUAGES are exactly the ones parseIntoAst accepts.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.lsp.server.features.completion.CompletionResult
import ai.grazie.utils.mpp.MPPLogger

import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

const val TEXT_DOCUMENT_PREFIX = "textDocument"
const val TEXT_DOCUMENT_IS_AT_COMPLETABLE_POSITION = "isAtCompletablePosition"

val PARSEABLE_LANGUAGES = LanguageSet.of(
  Language.python,
  Language.kotlin,
  Language.java,
)

fun isSuitableForMultiline(fileContents: CharSequence, offset: Int): Boolean {
  // Width of the leading spaces and tabs, a tab counting as tabWidth
  fun String.lineIndentSize(tabWidth: Int): Int =
    takeWhile { it in listOf(' ', '\t') }.sumOf {
      when (it) {
        ' ' -> 1
        else -> tabWidth
      }
    }

  // Walks back from offset to the start of its line; empty when offset is 0 or follows a line
  // break.
  val linePrefix = (0 until offset).reversed()
    .takeWhile { fileContents[it] !in "\r\n" }
    .lastOrNull()
    ?.let { fileContents.subSequence(it, offset).toString() } ?: ""

  val suffix = fileContents.subSequence(offset, fileContents.length).toString()

  // The rest of the current line must be empty
  if (suffix.lineSequence().firstOrNull()?.isNotBlank() == true) return false

  // A tab counts as four columns, so "\t " measures 5.
  val tabWidth = 4

  val indentSize = linePrefix.lineIndentSize(tabWidth)

  // The first line of suffix is already known to be blank, so this finds the next non-blank line.
  val nextLineIndentSize = suffix
    .lineSequence()
    .firstOrNull { it.isNotBlank() }
    ?.lineIndentSize(tabWidth)

  // Multiline is refused when the next code is at least as indented, e.g. 4 vs 4, and allowed when
  // it is shallower, e.g. 4 vs 2, or absent.
  if (nextLineIndentSize != null && indentSize <= nextLineIndentSize) return false

  return true
}

/**
 * Any language other than these three throws IllegalStateException.
 */
fun parseIntoAst(text: String , language: Language): SyntaxNode = when (language) {
  Language.java -> parse2(JavaPsiParser(), text)
  Language.python -> parse2(PythonPsiParser(), text)
  Language.kotlin -> parse2(KotlinPsiParser(), text)
  else -> error("Unsupported for parsing language: $language")
}

/**
 * Logs the raw model response next to the post-processed insert text, so the two can be compared.
 */
internal fun MPPLogger.logCompletionPostprocessing(
  completionResult: CompletionResult,
  completionResponse: String,
  elapsedTimeMs: Long
) = info {
  "\n" +
      "== Completion postprocessing ==\n" +
      "Elapsed Postprocessing Time: ${elapsedTimeMs}ms\n" +
      "Strategy: ${completionResult.strategy}\n" +
      "Response from AI (from a new line):\n" +
      completionResponse + "\n" +
      "Response after postprocessing (from a new line):\n" +
      completionResult.insertText
}
