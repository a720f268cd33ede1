package ai.jetbrains.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * A Kotlin reference provider implementation for use in RepoMap.
 *
 * This provider specifically extracts function call references from Kotlin code
 * by traversing the Abstract Syntax Tree (AST) nodes. It identifies call expressions,
 * extracts the function reference expressions, and finally retrieves identifier nodes
 * that represent the function names or methods being called.
 *
 * @param Path The type representing file paths in the system
 * @param languageProvider Provider for language-related utilities
 * @param documentProvider Provider for document access utilities
 * @param syntaxNodeProvider Provider for syntax node (AST) access
 */
class KotlinReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.kotlin, syntaxNodeProvider) {

    /**
     * Extracts references (function calls) from the given AST node.
     *
     * This method implements the following traversal strategy:
     * 1. Find all call expression nodes in the AST
     * 2. For each call expression, find the reference expression (the callable part)
     * 3. For each reference expression, find the last identifier (typically the function name)
     *
     * @param ast The root of the abstract syntax tree to analyze
     * @return A flow of syntax nodes representing the function references
     */
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> =
        ast.descendants()
            .filter {
                // Every call expression in the tree is visited, including calls nested inside
                // arguments or lambdas, and each is processed independently.
                it.type == KtNodeTypes.CALL_EXPRESSION
            }
            .mapNotNull {
                // Only the first direct child of reference type counts; calls whose callee is
                // another expression, for example a lambda invoked directly, have no such child
                // and are silently skipped.
                it.findFirstChild {
                    it.type == KtNodeTypes.REFERENCE_EXPRESSION
                }
            }
            .mapNotNull {
                // Picks the final identifier child of the reference; if the reference holds no
                // identifier token, mapNotNull drops the call rather than failing.
                it.findLastChild {
                    it.type == KtTokens.IDENTIFIER
                }
            }
            .asFlow()

}
