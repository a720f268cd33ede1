/*
 * Turns Kotlin syntax trees into class and function code blocks for the shared PSI code-block
 * provider. The Kotlin parser and the two token sets configure that provider, and extractCodeBlock
 * builds each CodeBlock from an identifier, a declaration header, a body and any doc comment. For
 * classes and objects, child search starts at the class body, so members are found as nested
 * blocks. A node whose header cannot be built gives no block.
 */
package ai.grazie.code.features.kotlin.codeblock

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class PsiKotlinCodeBlockProvider<Path : Any>(documentProvider: DocumentProvider<Path, *>) :
    PsiCodeBlockProvider<Path>(documentProvider) {
    override val parser: FleetPsiParser = KotlinPsiParser()
    override val ignoredTypes: TokenSet = TokenSet.create(
        KtNodeTypes.PACKAGE_DIRECTIVE,
        KtNodeTypes.IMPORT_LIST,
        KtNodeTypes.BLOCK
    )
    override val matchedTypes: TokenSet = TokenSet.create(
        KtNodeTypes.CLASS,
        KtNodeTypes.OBJECT_DECLARATION,
        KtNodeTypes.FUN,
        KtNodeTypes.SECONDARY_CONSTRUCTOR,
        KtNodeTypes.CLASS_INITIALIZER
    )

    override fun extractCodeBlock(node: SyntaxNode): CodeBlock? =
        when (node.type) {
            // Classes and objects share one shape, and a single space is the separator. The early
            // return makes the whole extraction null when getClassDeclaration finds nothing.
            KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> CodeBlock(
                CodeBlockType.CLASS,
                getIdentifier(node),
                getClassDeclaration(node) ?: return null,
                " ",
                node.firstChildToCodeElement(KtNodeTypes.CLASS_BODY),
                node.firstChildToCodeElement(KtTokens.DOC_COMMENT),
            )

            // Secondary constructors and init blocks are handled as functions, so they get a
            // FUNCTION block with the same header and body rules.
            KtNodeTypes.FUN, KtNodeTypes.SECONDARY_CONSTRUCTOR, KtNodeTypes.CLASS_INITIALIZER -> CodeBlock(
                CodeBlockType.FUNCTION,
                getIdentifier(node),
                getFunctionDeclaration(node) ?: return null,
                " ",
                getFunctionBody(node),
                node.firstChildToCodeElement(KtTokens.DOC_COMMENT),
            )

            else -> null
        }

    override fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> = when (node.type) {
        in arrayOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION) -> {
            // A class written without braces, such as `class Empty`, has no CLASS_BODY, so the
            // search falls back to the node itself.
            super.collectChildCodeBlockNodes(node.findFirstChild(KtNodeTypes.CLASS_BODY) ?: node)
        }
        else -> super.collectChildCodeBlockNodes(node)
    }

    /**
     * For `fun f(x: Int) = x` the header keeps the children after any leading doc comment and
     * whitespace, stops at '=', and trims trailing whitespace, which gives `fun f(x: Int)`.
     */
    private fun getFunctionDeclaration(node: SyntaxNode): CodeElement? =
        node.children
            .dropWhile { it.type == KtTokens.DOC_COMMENT || it.type == KtTokens.WHITE_SPACE }
            .takeWhile { it.type != KtTokens.EQ && it.type != KtNodeTypes.BLOCK }
            .filter { it.text.isNotEmpty() }
            .toList()
            .dropLastWhile { it.type == KtTokens.WHITE_SPACE }
            .toCodeElement()

    // Expression bodies start at '='; otherwise the body is the block child.
    private fun getFunctionBody(node: SyntaxNode): CodeElement? {
        val children = node.children
        // Only a function with no '=' falls back to its BLOCK child; init blocks take this path.
        return if (children.any { it.type == KtTokens.EQ })
            children.dropWhile { it.type != KtTokens.EQ }.toCodeElement()
        else
            node.childrenToCodeElement { it.type == KtNodeTypes.BLOCK }
    }

    private fun getIdentifier(node: SyntaxNode): CodeElement? =
        if (node.type == KtNodeTypes.SECONDARY_CONSTRUCTOR)
            /**
             * A secondary constructor has no IDENTIFIER token, so its identifier is every child
             * before the parameter list.
             */
            node.children.takeWhile { it.type != KtNodeTypes.VALUE_PARAMETER_LIST }.toCodeElement()
        else
            node.getIdentifier(KtTokens.IDENTIFIER)

    /**
     * `class A : B { }` gives `class A : B`, and a class with no body keeps all of its children.
     */
    private fun getClassDeclaration(node: SyntaxNode): CodeElement? =
        node.children
            .dropWhile { it.type == KtTokens.DOC_COMMENT || it.type == KtTokens.WHITE_SPACE }
            .takeWhile { it.type != KtNodeTypes.CLASS_BODY }
            .toList()
            .dropLastWhile { it.type == KtTokens.WHITE_SPACE }
            .toCodeElement()
}
