/*
 * Supplies Java reference nodes for the RepoMap by walking a parsed Java tree and keeping only the
 * method name at each method call expression.
 */
package ai.jetbrains.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Bound to Language.java and reusing the base class's language, document and syntax node
 * providers; only reference extraction is overridden.
 */
internal class JavaReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.java,
    syntaxNodeProvider,
) {
    // Only method calls count: the last identifier of each call's reference expression.
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> = ast.descendants()
        .filter { it.type == JavaElementType.METHOD_CALL_EXPRESSION }
        .mapNotNull { callNode ->
            callNode.findFirstChild {
                // Object creation with new has its own element type and is not matched; a method
                // call lacking a reference expression child is dropped.
                it.type == JavaElementType.REFERENCE_EXPRESSION
            }
        }
        .mapNotNull { referenceExpr ->
            referenceExpr.findLastChild {
                // Taking the last identifier means list.add(x) yields the add token, so the method
                // name rather than the receiver is recorded.
                it.type == JavaTokenType.IDENTIFIER
            }
        }
        .asFlow()
}
