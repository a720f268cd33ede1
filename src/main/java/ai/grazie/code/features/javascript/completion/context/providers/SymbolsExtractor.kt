/*
 * Pulls the parts of a JavaScript assignment, declaration or bare call statement out of a syntax
 * node, then turns the assigned-to reference into ImportedSymbol values. A caller first runs
 * extractAssignmentComponents to get the target and the call-like expression, then passes the
 * target to extractImportedSymbolsFromReference. That step yields one symbol for a plain
 * reference, or one per destructured property. The class keeps no mutable state; its token sets
 * are fixed at construction.
 */
package ai.grazie.code.features.javascript.completion.context.providers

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

/**
 * Extracts symbols from expressions in various defined ways
 */
class SymbolsExtractor {

    /**
     * Node types accepted as an assignment target; extractImportedSymbolsFromReference returns
     * null for any other type.
     */
    val expectedReferenceTypes = TokenSet.create(
        JSTokenTypes.IDENTIFIER,
        JSStubElementTypes.DESTRUCTURING_OBJECT,
        JSStubElementTypes.DEFINITION_EXPRESSION,
    )

    fun extractAssignmentComponents(node: SyntaxNode): AssignmentComponents? {
        val expectedAssignmentTypes = TokenSet.create(
            JSStubElementTypes.VARIABLE,
            JSStubElementTypes.DESTRUCTURING_ELEMENT,
            JSStubElementTypes.ASSIGNMENT_EXPRESSION,
        )
        val expectedCallTypes = TokenSet.create(
            JSStubElementTypes.CALL_EXPRESSION,
            JSElementTypes.PREFIX_EXPRESSION,
            BasicJavaScriptStubElementTypes.IMPORT_CALL,
        )

        // For `const x = foo()` the first matching child gives variable x and expression foo(). If
        // that child has no call-like child, the whole method returns null at once, with no
        // fallback to the statement branch. The variable may be null when no reference child
        // exists.
        val (variable, expression) = node.findFirstChild { it.elementTypeIn(expectedAssignmentTypes) }
            ?.let { Pair(
                it.findFirstChild { it.elementTypeIn(expectedReferenceTypes) },
                it.findFirstChild { it.elementTypeIn(expectedCallTypes) } ?: return null,
            ) }
            ?: if (node.type == JSElementTypes.EXPRESSION_STATEMENT) {
                Pair(
                    null,
                    node.findFirstChild { it.elementTypeIn(expectedCallTypes) } ?: return null,
                )
            } else {
                return null
            }

        return AssignmentComponents(variable, expression)
    }

    fun extractImportedSymbolsFromReference(node: SyntaxNode): List<ImportedSymbol>? {
        if (!node.elementTypeIn(expectedReferenceTypes)) {
            return null
        }

        val propertyBindingTypes = JSStubElementTypes.DESTRUCTURING_PROPERTIES

        // For a destructuring object, property bindings that cannot be built are dropped, so the
        // list may be empty. Any other accepted node becomes one symbol from its full text.
        return if (node.type == JSStubElementTypes.DESTRUCTURING_OBJECT) {
            node.children
                .filter { it.elementTypeIn(propertyBindingTypes) }
                .mapNotNull { buildSymbolFromPropertyBinding(it) }
                .toList()
        } else {
            listOf(ImportedSymbol(node.getTextAsStr(), null))
        }
    }

    private fun buildSymbolFromPropertyBinding(property: SyntaxNode): ImportedSymbol? {
        if (!property.elementTypeIn(JSStubElementTypes.DESTRUCTURING_PROPERTIES)) {
            return null
        }

        // Shorthand `{ a }` gives ("a", null); `{ a: b }` gives ("a", "b"), using the property's
        // first identifier and the identifier inside its VARIABLE child.
        return if (property.type == JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY) {
            val variable = property.variableIdentifier() ?: return null
            ImportedSymbol(variable.getTextAsStr(), null)
        } else {
            val symbol = property.findFirstChild(JSTokenTypes.IDENTIFIER) ?: return null
            val name = property.variableIdentifier() ?: return null
            ImportedSymbol(symbol.getTextAsStr(), name.getTextAsStr())
        }
    }

    /**
     * Returns null if either the VARIABLE child or its identifier is missing.
     */
    private fun SyntaxNode.variableIdentifier(): SyntaxNode? =
        findFirstChild(JSStubElementTypes.VARIABLE)?.findFirstChild(JSTokenTypes.IDENTIFIER)
}
