/*
 * Recognizes top-level CommonJS `require` statements and turns them into ImportedQualifiedName
 * entries. `parse` first checks the statement kind and position. It then splits the statement into
 * an assigned reference and a call, confirms that the call is `require` with exactly one literal
 * or template argument, reads the module text, and derives metadata and source from it. The result
 * is one entry per symbol bound from the reference, or a single unnamed entry when nothing is
 * assigned. Any failed step returns null rather than a partial list.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import ai.grazie.code.insight.model.ImportedQualifiedName
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

internal class PsiCommonJsImportsParser {
    private val extractor = SymbolsExtractor()

    fun parse(node: SyntaxNode): List<ImportedQualifiedName>? {
        if (!(node.elementTypeIn(commonJsImportNodeTypes) && node.isTopLevel)) return null

        val (reference, call) = extractor.extractAssignmentComponents(node) ?: return null
        if (!call.isRequireFunctionCall) return null

        val argumentList = call.findFirstChild(JSElementTypes.ARGUMENT_LIST) ?: return null
        // Takes the first literal or template argument, which `isRequireFunctionCall` has already
        // shown to be the only one of those kinds.
        val argument = argumentList.findFirstChild { it.elementTypeIn(supportedRequireArgumentTypes) } ?: return null

        val module = argument.extractModule() ?: return null
        val metadata = MetadataExtractor().extract(module)
        // An empty source aborts the whole parse.
        val source = extractSource(metadata.resource).ifEmpty { return null }

        val content = extractImportContent(node)

        // If symbol extraction from a present reference fails, the result is null rather than an
        // unnamed entry.
        return if (reference != null) {
            extractor
                .extractImportedSymbolsFromReference(reference)
                ?.map { symbol -> ImportedQualifiedName(source, symbol.name, symbol.alias, content, metadata) }
        } else {
            // A bare `require("x")` with no assignment yields one entry with null name and alias.
            listOf(ImportedQualifiedName(source, null, null, content, metadata))
        }
    }

    /**
     * A plain string literal gives its unquoted text. A template gives its whole text only without
     * `${}` or reference parts, so `` `./a` `` works and `` `./${x}` `` gives null.
     */
    private fun SyntaxNode.extractModule(): String? {
        if (!elementTypeIn(supportedRequireArgumentTypes)) return null

        fun SyntaxNode.containsTemplateInsertions(): Boolean {
            return findFirstChild(JSTokenTypes.DOLLAR) != null ||
                findFirstChild(JSElementTypes.REFERENCE_EXPRESSION) != null
        }

        return (
            if (type == BasicJavaScriptStubElementTypes.LITERAL_EXPRESSION) {
                findFirstChild(JSTokenTypes.STRING_LITERAL)
            } else {
                takeUnless { containsTemplateInsertions() }
            }
            )?.let { it.getTextAsStr().removeQuotes() }
    }

    /**
     * Only literal and template arguments are counted. So `require("a", b)` counts 1 and passes,
     * while `require("a", "b")` counts 2 and fails.
     */
    private val SyntaxNode.isRequireFunctionCall: Boolean
        get() {
            if (type != JSStubElementTypes.CALL_EXPRESSION) return false

            val functionName = findFirstChild(JSElementTypes.REFERENCE_EXPRESSION) ?: return false
            val argumentList = findFirstChild(JSElementTypes.ARGUMENT_LIST) ?: return false
            val argumentsCount = argumentList.children().count {
                it.elementTypeIn(supportedRequireArgumentTypes)
            }

            return functionName.getTextAsStr() == COMMON_JS_REQUIRE_FUNCTION_NAME && argumentsCount == 1
        }

    companion object {
        /**
         * These node kinds are the only ones `parse` examines.
         */
        val commonJsImportNodeTypes: TokenSet = TokenSet.create(
            JSStubElementTypes.VAR_STATEMENT,
            JSElementTypes.EXPRESSION_STATEMENT,
        )

        private const val COMMON_JS_REQUIRE_FUNCTION_NAME = "require"

        private val supportedRequireArgumentTypes: TokenSet = TokenSet.create(
            BasicJavaScriptStubElementTypes.LITERAL_EXPRESSION,
            BasicJavaScriptStubElementTypes.STRING_TEMPLATE_EXPRESSION,
        )
    }
}
