/*
 * Pairs a call node with the optional reference node it assigns.
 */
package ai.grazie.code.features.javascript.completion.context.providers

import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal data class AssignmentComponents(
    val reference: SyntaxNode?,
    val call: SyntaxNode,
)
