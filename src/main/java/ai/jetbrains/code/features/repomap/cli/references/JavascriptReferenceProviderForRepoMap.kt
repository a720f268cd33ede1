package ai.jetbrains.code.features.repomap.cli.references

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.PsiReferenceProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * A JavaScript reference provider implementation for use in RepoMap.
 *
 * This provider specifically extracts function call references from JavaScript code
 * by traversing the Abstract Syntax Tree (AST) nodes. It identifies call expressions,
 * extracts the function reference expressions, and finally retrieves identifier nodes
 * that represent the function names or methods being called.
 *
 * @param Path The type representing file paths in the system
 * @param languageProvider Provider for language-related utilities
 * @param documentProvider Provider for document access utilities
 * @param syntaxNodeProvider Provider for syntax node (AST) access
 */
class JavascriptReferenceProviderForRepoMap<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>
) : PsiReferenceProvider<Path>(languageProvider, documentProvider, Language.javaScript, syntaxNodeProvider) {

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
                // Matches every call expression at any depth, so nested calls such as the argument
                // in f(g()) each yield their own reference; results follow the order in which
                // descendants() visits nodes.
                it.type == BasicJavaScriptStubElementTypes.CALL_EXPRESSION
            }
            .mapNotNull {
                // Only direct children are checked; a call whose callee is not a plain reference
                // expression, such as a parenthesized or call-result callee, has none and is
                // dropped by mapNotNull.
                it.findFirstChild {
                    it.type == JSElementTypes.REFERENCE_EXPRESSION
                }
            }
            .mapNotNull {
                // The last identifier is taken so that for a qualified callee like a.b.c only the
                // final name is reported; a reference expression with no identifier child is
                // skipped.
                it.findLastChild {
                    it.type == JSTokenTypes.IDENTIFIER
                }
            }
            .asFlow()
}
