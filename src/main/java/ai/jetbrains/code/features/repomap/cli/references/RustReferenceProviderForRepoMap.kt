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

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

import org.rust.lang.core.psi.RsElementTypes

/**
 * A Rust reference provider implementation for use in RepoMap.
 *
 * This provider specifically extracts function call references from Rust code
 * by traversing the Abstract Syntax Tree (AST) nodes. It identifies call expressions
 * and retrieves the last identifier of the path each of them calls, which represents
 * the function name or method being called.
 *
 * @param Path The type representing file paths in the system
 * @param languageProvider Provider for language-related utilities
 * @param documentProvider Provider for document access utilities
 * @param syntaxNodeProvider Provider for syntax node (AST) access
 */
class RustReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.rust, syntaxNodeProvider) {

    /**
     * Extracts references (function calls) from the given AST node.
     *
     * This method implements the following traversal strategy:
     * 1. Find all call expression nodes in the AST
     * 2. For each call expression, find the last identifier of its callee's path (typically the
     *    function name)
     *
     * @param ast The root of the abstract syntax tree to analyze
     * @return A flow of syntax nodes representing the function references
     */
    override fun getReferenceNodes(ast: SyntaxNode): Flow<SyntaxNode> =
        ast.descendants()
            .filter {
                it.type == RsElementTypes.CALL_EXPR
            }
            .mapNotNull {
                // The callee is a path expression holding a path, such as `foo` or `a::b::foo`;
                // calls on any other expression are dropped.
                it.findFirstChild { it.type == RsElementTypes.PATH_EXPR }?.findFirstChild { it.type == RsElementTypes.PATH }
            }
            .mapNotNull {
                it.findLastChild {
                    it.type == RsElementTypes.IDENTIFIER
                }
            }
            .asFlow()

}
