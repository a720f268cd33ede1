/*
 * Builds language-neutral parameter descriptions (name, type text, default-value text, variadic
 * flag) from a method's syntax tree. build first finds the parameter-list child for Java, Kotlin,
 * Python, JavaScript or TypeScript, then hands it to a per-language extractor. Each extractor
 * scans the list's direct children and reads the tokens inside each parameter node. Texts are
 * taken verbatim from source through getTextAsStr, and a field stays null when its child node is
 * absent. Other languages, or a node without a parameter list, give an empty list.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.serialization.Serializable

/**
 * One parameter as plain strings, serializable so it can be stored or sent as is; any string field
 * may be null when the source has no such part.
 */
@Serializable
internal data class ParameterInfo(
    val name: String?,
    val type: String?,
    val defaultValue: String?,
    val isVariadic: Boolean,
) {
    companion object {

        fun build(methodNode: SyntaxNode, language: Language): List<ParameterInfo> {
            // Find the parameter list node of the method; null for unsupported languages or when absent.
            val parameterList = when (language) {
                Language.java -> {
                    methodNode.findFirstChild { it.type == JavaElementType.BASIC_PARAMETER_LIST }
                }

                Language.kotlin -> {
                    methodNode.findFirstChild { it.type == KtNodeTypes.VALUE_PARAMETER_LIST }
                }

                Language.python -> {
                    // For Python, when the node itself is a class declaration, an argument-list
                    // child is accepted as well as a parameter list.
                    methodNode.findFirstChild { it.type == PyElementTypes.PARAMETER_LIST || (methodNode.type == PyElementTypes.CLASS_DECLARATION && it.type == PyElementTypes.ARGUMENT_LIST) }
                }

                Language.javaScript, Language.typeScript -> {
                    // The safe cast turns a node type that is not an IElementType into null, which
                    // the set never contains, so such children are skipped.
                    methodNode.findFirstChild { JSElementTypes.PARAMETER_LISTS.contains(it.type as? IElementType) }
                }

                else -> null
            }

            // Covers both unsupported languages and nodes that have no parameter-list child.
            if (parameterList == null) return emptyList()

            return when (language) {
                Language.java -> extractJavaParameters(parameterList)
                Language.kotlin -> extractKotlinParameters(parameterList)
                Language.python -> extractPythonParameters(parameterList)
                Language.javaScript, Language.typeScript -> extractJavaScriptParameters(parameterList)
                else -> emptyList()
            }
        }

        private fun extractJavaParameters(parameterList: SyntaxNode): List<ParameterInfo> {
            // Parameters are matched by the type's string name, and only direct children of the
            // list are examined.
            return parameterList.children().filter { it.type.toString() == "PARAMETER" }
            .map { parameter ->
                val name = parameter.findFirstChild { it.type == JavaTokenType.IDENTIFIER }
                // Java parameters carry no default, so defaultValue is always null for this
                // language.
                val type = parameter.findFirstChild { it.type.toString() == "TYPE" }
                // The ellipsis sits inside the parameter's type element.
                val isVariadic = type?.children()?.any { it.type == JavaTokenType.ELLIPSIS } == true
                ParameterInfo(name?.getTextAsStr(), type?.getTextAsStr(), null, isVariadic)
            }.toList()
        }

        private fun extractKotlinParameters(parameterList: SyntaxNode): List<ParameterInfo> {
            return parameterList.children()
                .filter { it.type == KtNodeTypes.VALUE_PARAMETER }
                .map { param ->
                    val nameNode = param.findFirstChild { it.type == KtTokens.IDENTIFIER }
                    val typeNode = param.findFirstChild { it.type == KtNodeTypes.TYPE_REFERENCE }
                    // Index of the = child, or the child count when there is none, so that no
                    // child lies beyond it and the default stays null. Example: children
                    // [IDENTIFIER, COLON, WS, TYPE_REFERENCE, WS, EQ, WS, INTEGER] give index 5,
                    // and the default is the INTEGER at 7.
                    val equalIndex =
                        param.findFirstChild { it.type == KtTokens.EQ }?.let { param.children().indexOf(it) }
                            ?: param.children().toList().size
                    val defaultValueNode = param.findFirstChild { it.type != KtTokens.WHITE_SPACE && param.children().indexOf(it) > equalIndex }
                    // Variadic is detected textually, so it depends on "vararg" being followed by
                    // a space in the parameter's text.
                    val isVariadic = param.getTextAsStr().contains("vararg ")

                    ParameterInfo(
                        name = nameNode?.getTextAsStr(),
                        type = typeNode?.getTextAsStr(),
                        defaultValue = defaultValueNode?.getTextAsStr(),
                        isVariadic = isVariadic,
                    )
                }.toList()
        }

        private fun extractPythonParameters(parameterList: SyntaxNode): List<ParameterInfo> {
            // NAMED_PARAMETER also holds *args and **kwargs forms, while SINGLE_STAR_PARAMETER is
            // the bare * separator.
            val paramTypes = setOf(PyElementTypes.NAMED_PARAMETER, PyElementTypes.SINGLE_STAR_PARAMETER)
            val typeExpressions = setOf(PyElementTypes.REFERENCE_EXPRESSION, PyElementTypes.SUBSCRIPTION_EXPRESSION, PyElementTypes.BINARY_EXPRESSION)

            return parameterList.children()
                .filter { it.type in paramTypes }
                .map { param ->
                    val nameNode = param.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }
                    // When an = is present, the default is taken to be the parameter's last child,
                    // whatever its kind.
                    val defaultValueNode = if (param.children().any { it.type == PyTokenTypes.EQ }) param.lastChild() else null
                    // A type is reported only if the annotation holds one of these expression
                    // kinds, e.g. int, List[int] or int | None.
                    val typeNode = param.findFirstChild { it.type == PyElementTypes.ANNOTATION }
                        ?.let { annotation -> annotation.findFirstChild { it.type in typeExpressions } }
                    // MULT marks *args and EXP marks **kwargs; a bare * separator also contains
                    // MULT and so counts as variadic.
                    val isVariadic = param.children().any { it.type == PyTokenTypes.MULT || it.type == PyTokenTypes.EXP }

                    ParameterInfo(
                        name = nameNode?.getTextAsStr(),
                        type = typeNode?.getTextAsStr(),
                        defaultValue = defaultValueNode?.getTextAsStr(),
                        isVariadic = isVariadic,
                    )
                }.toList()
        }

        private fun extractJavaScriptParameters(parameterList: SyntaxNode): List<ParameterInfo> {
            return parameterList.children()
                .filter { it.type == JSStubElementTypes.FORMAL_PARAMETER || it.type == TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER }
                .mapNotNull { param ->
                    val nameNode = param.findFirstChild { it.type == JSTokenTypes.IDENTIFIER } ?: return@mapNotNull null
                    val equalIndex =
                        param.findFirstChild { it.type == JSTokenTypes.EQ }?.let { param.children().indexOf(it) }
                            ?: param.children().toList().size
                    // Same rule as the Kotlin extractor: the first non-whitespace child after the
                    // = is the default, and there is none without an =.
                    val defaultValueNode = param.children().firstOrNull { it.type != JSTokenTypes.WHITE_SPACE && param.children().indexOf(it) > equalIndex }
                    val name = nameNode.getTextAsStr()
                    val defaultValue = defaultValueNode?.getTextAsStr()
                    val isVariadic = param.children().any { it.type == JSTokenTypes.DOT_DOT_DOT }

                    // The type is always null here, even when a TypeScript parameter has an
                    // annotation.
                    ParameterInfo(name = name, type = null, defaultValue = defaultValue, isVariadic = isVariadic)
                }.toList()
        }
    }
}
