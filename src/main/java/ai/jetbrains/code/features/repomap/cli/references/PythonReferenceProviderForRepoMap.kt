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
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * A Python reference provider implementation for use in RepoMap.
 *
 * This provider specifically extracts function call references from Python code
 * by traversing the Abstract Syntax Tree (AST) nodes. It identifies call expressions,
 * extracts the function reference expressions, and finally retrieves identifier nodes
 * that represent the function names or methods being called.
 *
 * @param Path The type representing file paths in the system
 * @param languageProvider Provider for language-related utilities
 * @param documentProvider Provider for document access utilities
 * @param syntaxNodeProvider Provider for syntax node (AST) access
 */
class PythonReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.python, syntaxNodeProvider) {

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
                // Every call expression at any depth is matched, so chained or nested calls each
                // contribute a separate entry to the result.
                it.type == PyElementTypes.CALL_EXPRESSION
            }
            .mapNotNull {
                // Searches direct children only; callees that are subscriptions or call results,
                // as in f()(), lack a reference expression child and yield nothing.
                it.findFirstChild {
                    it.type == PyElementTypes.REFERENCE_EXPRESSION
                }
            }
            .mapNotNull {
                // For a qualified callee such as obj.method, the last identifier child is the
                // called name; a reference with no identifier is dropped.
                it.findLastChild {
                    it.type == PyTokenTypes.IDENTIFIER
                }
            }
            .asFlow()

}
