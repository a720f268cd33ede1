/*
 * Turns a parsed call argument list into one ArgumentInfo per argument, using per-language rules
 * to decide which child nodes count as arguments. For each argument, the text of every identifier
 * token beneath it is joined with spaces. Kotlin and Python arguments also get a keyword name when
 * one is written. Java, JavaScript and TypeScript never get a name, and any other language yields
 * an empty list.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import kotlinx.serialization.Serializable

/**
 * Both fields are nullable. `identifiers` is null when an argument holds no identifier token.
 * `name` is null for positional arguments and for languages whose branch sets no name.
 */
@Serializable
data class ArgumentInfo (val identifiers: String?, // Space separated identifiers
                         val name: String?) {

    companion object {
        fun build(argumentList: SyntaxNode, language: Language): List<ArgumentInfo> {
            return when (language) {
                Language.java -> {
                    // Arguments are found by exclusion: every child that is not a parenthesis,
                    // comma or whitespace becomes its own entry.
                    val whitespace = setOf(JavaTokenType.LPARENTH, JavaTokenType.RPARENTH, JavaTokenType.COMMA, JavaTokenType.WHITE_SPACE)
                    argumentList.children()
                        .filter { it.type !in whitespace }
                        .map { arg ->
                            val identifiers = arg.descendants()
                                .filter { it.type == JavaTokenType.IDENTIFIER }
                                .joinToString(" ") { it.text }.takeIf { it.isNotEmpty() }

                            ArgumentInfo(identifiers, null)
                        }
                        .toList()
                }

                Language.kotlin -> {
                    // Kotlin keeps only VALUE_ARGUMENT children, so punctuation and whitespace
                    // need no exclusion set.
                    argumentList.children()
                        .filter { it.type == KtNodeTypes.VALUE_ARGUMENT }
                        .map { arg ->
                            val identifiers = arg.descendants()
                                .filter { it.type == KtTokens.IDENTIFIER }
                                .joinToString(" ") { it.text }.takeIf { it.isNotEmpty() }

                            // Identifiers are collected from all descendants, including the name
                            // node. So `count = n` gives identifiers "count n" and name "count".
                            val name = arg.findFirstChild { it.type == KtNodeTypes.VALUE_ARGUMENT_NAME }
                                ?.findFirstChild { it.type == KtTokens.IDENTIFIER }
                                ?.getTextAsStr()

                            ArgumentInfo(identifiers, name)
                        }
                        .toList()
                }

                Language.python -> {
                    // The exclusion set here also covers line breaks, tabs, end-of-line comments
                    // and docstrings, which would otherwise be read as arguments.
                    val whitespace = setOf(PyTokenTypes.LPAR, PyTokenTypes.RPAR, PyTokenTypes.COMMA, PyTokenTypes.SPACE,
                        PyTokenTypes.LINE_BREAK, PyTokenTypes.TAB, PyTokenTypes.END_OF_LINE_COMMENT, PyTokenTypes.DOCSTRING)

                    argumentList.children()
                        .filter { it.type !in whitespace }
                        .map { arg ->
                            val identifiers = arg.descendants()
                                .filter { it.type == PyTokenTypes.IDENTIFIER }
                                .joinToString(" ") { it.text }.takeIf { it.isNotEmpty() }

                            // A keyword argument `key=value` takes its first identifier child as
                            // the name, giving name "key" and identifiers "key value".
                            val name =
                                if (arg.type == PyElementTypes.KEYWORD_ARGUMENT_EXPRESSION) arg.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }?.getTextAsStr()
                                else null

                            ArgumentInfo(identifiers, name)
                        }
                        .toList()
                }

                Language.javaScript, Language.typeScript -> {
                    // JavaScript and TypeScript share the same JS token types, so one branch
                    // serves both.
                    val whitespace = setOf(JSTokenTypes.LPAR, JSTokenTypes.RPAR, JSTokenTypes.COMMA, JSTokenTypes.WHITE_SPACE)
                    argumentList.children()
                        .filter { it.type !in whitespace }
                        .map { arg ->
                            val identifiers = arg.descendants()
                                .filter { it.type == JSTokenTypes.IDENTIFIER }
                                .joinToString(" ") { it.text }.takeIf { it.isNotEmpty() }

                            ArgumentInfo(identifiers, null)
                        }
                        .toList()
                }

                else -> emptyList()
            }
        }
    }
}
