/*
 * Supplies Go reference nodes for the RepoMap by walking a parsed Go tree and keeping only the
 * called name at each call expression.
 */
package ai.jetbrains.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.goide.GoTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Bound to Language.go and reusing the base class's language, document and syntax node providers;
 * only reference extraction is overridden.
 */
internal class GoReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
) : PsiReferenceProvider<Path>(
    languageProvider,
    documentProvider,
    Language.go,
    syntaxNodeProvider,
) {
    // Only call sites count: the last identifier of each call's reference expression.
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> = ast.descendants()
        .filter { it.type == GoTypes.CALL_EXPR }
        .mapNotNull { callNode ->
            callNode.findFirstChild {
                // A call with no reference expression child is dropped by mapNotNull and
                // contributes no reference.
                it.type == GoTypes.REFERENCE_EXPRESSION
            }
        }
        .mapNotNull { referenceExpr ->
            referenceExpr.findLastChild {
                // Taking the last identifier means a qualified call such as fmt.Println yields
                // Println, the called name, rather than the qualifier before it.
                it.type == GoTypes.IDENTIFIER
            }
        }
        .asFlow()
}
