/*
 * Builds a serializable record of one call in source text: the called name, where that name
 * starts, the language name, the receiver text when the call is dot-qualified, its arguments and
 * the file's imports. The offset-based build parses the text and finds the call node at the
 * offset. It then hands the tree and node to the second build, which callers holding a parsed tree
 * can use directly. The second build chooses node and token types per language. It returns null
 * whenever a required node is missing or the language is not handled.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import kotlinx.serialization.Serializable

/**
 * offset and position describe the start of the called identifier, not the caret offset given to
 * build. language stores Language.name, and objectIdentifier is empty when the call has no dot
 * qualifier.
 */
@Serializable
data class UsageInfo(
    val filePath: String,
    val offset: Int,
    val position: DocumentProvider.Position,
    val language: String,
    val name: String,
    val objectIdentifier: String,
    val arguments: List<ArgumentInfo>,
    val imports: List<ImportInfo>
) {
    companion object {
        // Parses the text and builds usage info for the call under the caret at [offset].
        fun build(filePath: String, offset: Int, text: String, language: Language): UsageInfo? {
            // Each lookup returns null early, so a failed parse or no call at the offset both
            // yield null rather than a partial record.
            val ast = getAst(text, language) ?: return null
            val callNode = getCallUnderCaret(ast, language, offset) ?: return null
            return build(filePath, text, language, ast, callNode)
        }

        /**
         * Only Java, Kotlin, Python, JavaScript and TypeScript are handled; any other language
         * gives null. A missing reference expression or identifier also gives null, but a missing
         * argument list only gives an empty argument list.
         */
        fun build(filePath: String, text: String, language: Language, ast: SyntaxNode, callNode: SyntaxNode): UsageInfo? {
            return when (language) {
                Language.java -> {
                    val referenceExpr = callNode.findFirstChild { it.type == JavaElementType.REFERENCE_EXPRESSION } ?: return null
                    // Java's argument list is matched by the type's name containing
                    // "EXPRESSION_LIST" rather than by an exact type constant, and the first such
                    // child is used.
                    val arguments = callNode.findFirstChild { it.type.toString().contains("EXPRESSION_LIST") }?.let { ArgumentInfo.build(it, language) } ?: emptyList()
                    // Taking the last identifier child makes the name the one after any dot, so
                    // for obj.run(x) the name is run.
                    val identifier = referenceExpr.findLastChild { it.type == JavaTokenType.IDENTIFIER } ?: return null
                    // The identifier's start is converted to Int once and reused for both the
                    // offset field and Documents.toPosition, so the two always describe the same
                    // point.
                    val startOffset = identifier.startOffset.toInt()
                    val isCallWithDot = referenceExpr.findFirstChild { it.type == JavaTokenType.DOT } != null
                    // With no DOT child the receiver is recorded as an empty string, which is what
                    // unqualified calls like run(x) store.
                    val objectIdentifier = if (isCallWithDot) getObjectIdentifier(referenceExpr, language) else ""
                    // Arguments are positional and must stay in the constructor's order: filePath,
                    // offset, position, language, name, objectIdentifier, arguments, imports.
                    UsageInfo(
                        filePath,
                        startOffset,
                        Documents.toPosition(startOffset, text),
                        language.name,
                        identifier.getTextAsStr(),
                        objectIdentifier,
                        arguments,
                        ImportInfo.build(ast, language)
                    )
                }

                Language.kotlin -> {
                    val referenceExpr = callNode.findFirstChild { it.type == KtNodeTypes.REFERENCE_EXPRESSION } ?: return null
                    val arguments = callNode.findFirstChild { it.type == KtNodeTypes.VALUE_ARGUMENT_LIST }?.let { ArgumentInfo.build(it, language) } ?: emptyList()
                    val identifier = referenceExpr.findLastChild { it.type == KtTokens.IDENTIFIER } ?: return null
                    val startOffset = identifier.startOffset.toInt()
                    // Kotlin keeps the receiver in a DOT_QUALIFIED_EXPRESSION (or, for ?., a
                    // SAFE_ACCESS_EXPRESSION) wrapping the call, so the dot is looked for on the
                    // parent; the other languages find the DOT token inside the reference
                    // expression itself.
                    val isCallWithDot = callNode.parent()?.type.let {
                        // If the call node has no parent, the type is null and both comparisons
                        // fail, so the call counts as unqualified.
                        it == KtNodeTypes.DOT_QUALIFIED_EXPRESSION || it == KtNodeTypes.SAFE_ACCESS_EXPRESSION
                    }
                    val objectIdentifier = if (isCallWithDot) getObjectIdentifier(referenceExpr, language) else ""
                    UsageInfo(
                        filePath,
                        startOffset,
                        Documents.toPosition(startOffset, text),
                        language.name,
                        identifier.getTextAsStr(),
                        objectIdentifier,
                        arguments,
                        ImportInfo.build(ast, language)
                    )
                }

                // Python follows the Java steps, but matches its argument list by the exact
                // ARGUMENT_LIST type.
                Language.python -> {
                    val referenceExpr = callNode.findFirstChild { it.type == PyElementTypes.REFERENCE_EXPRESSION } ?: return null
                    val arguments = callNode.findFirstChild { it.type == PyElementTypes.ARGUMENT_LIST }?.let { ArgumentInfo.build(it, language) } ?: emptyList()
                    val identifier = referenceExpr.findLastChild { it.type == PyTokenTypes.IDENTIFIER } ?: return null
                    val startOffset = identifier.startOffset.toInt()
                    val isCallWithDot = referenceExpr.findFirstChild { it.type == PyTokenTypes.DOT } != null
                    val objectIdentifier = if (isCallWithDot) getObjectIdentifier(referenceExpr, language) else ""
                    UsageInfo(
                        filePath,
                        startOffset,
                        Documents.toPosition(startOffset, text),
                        language.name,
                        identifier.getTextAsStr(),
                        objectIdentifier,
                        arguments,
                        ImportInfo.build(ast, language)
                    )
                }

                // JavaScript and TypeScript share this branch and the same JS element and token
                // types. The record still tells them apart through language.name.
                Language.javaScript, Language.typeScript -> {
                    val referenceExpr = callNode.findFirstChild { it.type == JSElementTypes.REFERENCE_EXPRESSION } ?: return null
                    val arguments = callNode.findFirstChild { it.type == JSElementTypes.ARGUMENT_LIST }?.let { ArgumentInfo.build(it, language) } ?: emptyList()
                    val identifier = referenceExpr.findLastChild { it.type == JSTokenTypes.IDENTIFIER } ?: return null
                    val startOffset = identifier.startOffset.toInt()
                    val isCallWithDot = referenceExpr.findFirstChild { it.type == JSTokenTypes.DOT } != null
                    val objectIdentifier = if (isCallWithDot) getObjectIdentifier(referenceExpr, language) else ""
                    UsageInfo(
                        filePath,
                        startOffset,
                        Documents.toPosition(startOffset, text),
                        language.name,
                        identifier.getTextAsStr(),
                        objectIdentifier,
                        arguments,
                        ImportInfo.build(ast, language)
                    )
                }

                else -> null
            }
        }
    }
}
