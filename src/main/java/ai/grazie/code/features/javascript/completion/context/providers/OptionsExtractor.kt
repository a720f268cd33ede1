/*
 * Builds Options maps from import attribute syntax, either a `with` clause or the object literal
 * passed to an `import()` call. Each entry or property is read the same way: the key is the first
 * identifier or string literal before the colon, and the value is searched for after the colon.
 * Entries that have no key or no acceptable value are dropped, and with duplicate keys the later
 * one wins in `toMap`. The `with` clause path accepts only string values. The object literal path
 * recurses, so nested objects become `Either.Left` and plain literals become `Either.Right` text.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import ai.grazie.code.features.javascript.completion.context.providers.api.Either
import ai.grazie.code.features.javascript.completion.context.providers.api.Options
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

internal class OptionsExtractor {
    /**
     * Accepts both bare and quoted keys, so `type` and `"type"` give the same key text.
     */
    private val keyNodeTypes: TokenSet = TokenSet.create(
        JSTokenTypes.IDENTIFIER,
        JSTokenTypes.STRING_LITERAL,
    )

    /**
     * Returns null only for a non-WITH_CLAUSE node. An entry-less clause still gives `{"with":
     * Left(empty Options)}`.
     */
    fun extractFromWithClause(node: SyntaxNode): Options? {
        if (node.type != JSElementTypes.WITH_CLAUSE) return null

        val withOptions = node.children()
            .filter { it.type == JSElementTypes.WITH_ENTRY }
            .mapNotNull { entry ->
                val key = entry.children()
                    .takeWhile { it.type != JSTokenTypes.COLON }
                    .firstOrNull { it.elementTypeIn(keyNodeTypes) }
                    ?.getTextAsStr() ?: return@mapNotNull null

                // the value is searched from the colon onwards
                val value = entry.children()
                    .dropWhile { it.type != JSTokenTypes.COLON }
                    .firstOrNull { it.type == JSTokenTypes.STRING_LITERAL }
                    ?: return@mapNotNull null

                // For example, `type: "json"` becomes `"type" to Right(...)`, with the literal
                // text passed through `removeQuotes`.
                key to Either.Right(value.getTextAsStr().removeQuotes())
            }.toMap()

        return Options(mapOf("with" to Either.Left(Options(withOptions))))
    }

    /**
     * Only the first object literal child of the call is read, so `import("./a", { with: {...} })`
     * uses that second argument.
     */
    fun extractFromImportCall(importCall: SyntaxNode): Options? {
        if (importCall.type != BasicJavaScriptStubElementTypes.IMPORT_CALL) return null
        val node = importCall.findFirstChild(JSStubElementTypes.OBJECT_LITERAL_EXPRESSION) ?: return null

        return extractFromObjectLiteral(node)
    }

    private fun extractFromObjectLiteral(node: SyntaxNode): Options? {
        if (!node.isObject) return null

        // A value that is neither a nested object nor a literal, such as an identifier, causes its
        // property to be skipped. Non-string literals keep their raw text.
        val valueNodeTypes: TokenSet = TokenSet.create(
            JSStubElementTypes.OBJECT_LITERAL_EXPRESSION,
            BasicJavaScriptStubElementTypes.LITERAL_EXPRESSION,
        )

        val importOptions = node.children()
            .filter { it.type == JSStubElementTypes.PROPERTY }
            .mapNotNull { property ->
                val key = property.children()
                    .takeWhile { it.type != JSTokenTypes.COLON }
                    .firstOrNull { it.elementTypeIn(keyNodeTypes) }
                    ?.getTextAsStr() ?: return@mapNotNull null
                val valueRaw = property.children()
                    .dropWhile { it.type != JSTokenTypes.COLON }
                    .firstOrNull { it.elementTypeIn(valueNodeTypes) }
                    ?: return@mapNotNull null
                // For example, `{ with: { type: "json" } }` yields `with → Left({ type →
                // Right(json) })` through one recursive call.
                val value = if (valueRaw.isObject) {
                    extractFromObjectLiteral(valueRaw)?.let { Either.Left(it) } ?: return@mapNotNull null
                } else {
                    Either.Right(valueRaw.getTextAsStr().removeQuotes())
                }
                key to value
            }.toMap()

        return Options(importOptions)
    }

    private val SyntaxNode.isObject: Boolean
        get() = type == JSStubElementTypes.OBJECT_LITERAL_EXPRESSION
}
