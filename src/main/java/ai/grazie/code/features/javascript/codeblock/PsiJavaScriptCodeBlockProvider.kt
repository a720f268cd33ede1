/*
 * Turns a JavaScript or JSX syntax tree into CodeBlock records for class declarations, function
 * declarations, and function or class expressions bound by a var, expression or field statement.
 * extractCodeBlock first keeps only nodes that are top-level or nested solely inside classes, then
 * picks a branch by node shape. Each branch splits the node's children into a declaration slice, a
 * body slice, an identifier and a preceding doc comment. The bound-expression predicates and
 * builders all look through the statement's first binding child (assignment, variable or field) to
 * reach the expression. collectChildCodeBlockNodes descends into class expressions so that classes
 * nested inside them are visited.
 */
package ai.grazie.code.features.javascript.codeblock

import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.insight.model.CodeBlock
import ai.grazie.code.insight.model.CodeBlockType
import ai.grazie.code.insight.model.CodeElement
import ai.grazie.code.insight.psi.codeblock.PsiCodeBlockProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSFileElementTypes
import fleet.com.intellij.lang.javascript.JSStubElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * JavaScript-specific code-block implementation.
 *
 * Supported cases:
 *  - Top-level function or class declarations.
 *  - Functions or classes declared by expressions that are initialized (e.g. foo = function() {})
 *  - Classes nested within a reachable class.  (e.g. class Foo { static Bar = class { } })
 */
class PsiJavaScriptCodeBlockProvider<Path>(
    documentProvider: DocumentProvider<Path, *>,
) : PsiCodeBlockProvider<Path>(documentProvider) {
    companion object {
        /**
         * A single space between declaration and body; every branch sets it only when a body was
         * found, so a bodiless block carries no delimiter.
         */
        private const val DELIMITER = " "

        // Nodes types that may contain function or class declarations.
        private val expressionNodeTypes = TokenSet.create(
            JSStubElementTypes.VAR_STATEMENT,
            JSElementTypes.EXPRESSION_STATEMENT,
            BasicJavaScriptStubElementTypes.FIELD_STATEMENT,
        )

        // Nodes types that may be used for the binding between a function or class expression and an identifier.
        private val bindingNodeTypes = TokenSet.create(
            JSStubElementTypes.ASSIGNMENT_EXPRESSION,
            JSStubElementTypes.VARIABLE,
            BasicJavaScriptStubElementTypes.FIELD,
        )
    }

    override val parser: FleetPsiParser = JsxPsiParser()
    override val ignoredTypes = TokenSet.create(
        JSStubElementTypes.IMPORT_STATEMENT,
        JSStubElementTypes.PACKAGE_STATEMENT,
        JSStubElementTypes.OBJECT_LITERAL_EXPRESSION,
    )
    /**
     * Statement types are matched with the declarations so that bound expressions reach
     * extractCodeBlock, where statements with no function or class binding fall to the null
     * branch.
     */
    override val matchedTypes: TokenSet = TokenSet.create(
        BasicJavaScriptStubElementTypes.CLASS,
        JSStubElementTypes.FUNCTION_DECLARATION,
    ) + expressionNodeTypes

    /**
     * Branch order matters for expression statements: the function-expression test runs before the
     * class-expression test, so a binding holding both kinds of child is reported as a function.
     * Null is also returned when the declaration slice yields no element.
     */
    override fun extractCodeBlock(node: SyntaxNode): CodeBlock? {
        if (!isTopLevel(node) && !declaredWithinReachableClass(node)) {
            return null
        }

        return when {
            node.type == BasicJavaScriptStubElementTypes.CLASS -> {
                // The declaration is every child before the first "{" with doc comments removed,
                // because the doc comment is reported separately as precedingDocComment.
                val decl = getClassDeclaration(node) ?: return null
                val body = getClassBody(node)
                CodeBlock(
                    type = CodeBlockType.CLASS,
                    identifier = getIdentifier(node),
                    declaration = decl,
                    delimiter = DELIMITER.takeIf { body != null },
                    body = body,
                    precedingDocComment = firstChildToCodeElement(node, tokenType = JSTokenTypes.DOC_COMMENT),
                )
            }

            node.type == JSStubElementTypes.FUNCTION_DECLARATION -> {
                // The split is at the first block statement, e.g. "function f(a) { return a }"
                // gives declaration "function f(a)" and body "{ return a }", with only outer
                // whitespace trimmed.
                val decl = node
                    .children()
                    .takeWhile { !it.isBlockStatement() }
                    .removeComment()
                    .trimWhitespaces()
                    .toCodeElement()
                    ?: return null
                val body = node.children().dropWhile { !it.isBlockStatement() }.trimWhitespaces().toCodeElement()
                CodeBlock(
                    type = CodeBlockType.FUNCTION,
                    identifier = getIdentifier(node),
                    declaration = decl,
                    delimiter = DELIMITER.takeIf { body != null },
                    body = body,
                    precedingDocComment = firstChildToCodeElement(node, tokenType = JSTokenTypes.DOC_COMMENT),
                )
            }

            node.isFunctionExpression() -> {
                val decl = getFunctionExpressionDeclaration(node) ?: return null
                // For "foo = function() {}" the name is the full text of the assignment's
                // definition expression; for var and field statements it is the identifier found
                // in the variable or field node.
                val identifier = if (node.isAssignmentExpression()) {
                    getAssignmentIdentifier(node)
                } else {
                    getExpressionIdentifier(node)
                }
                // The body is cut from the function expression rather than from the statement, so
                // tokens that follow the expression inside the statement are left out.
                val function = node.binding()?.findFirstChild(JSStubElementTypes.FUNCTION_EXPRESSION) ?: return null
                val body = function
                    .children()
                    .dropWhile { !it.isBlockStatement() }
                    .trimWhitespaces()
                    .toCodeElement()
                CodeBlock(
                    type = CodeBlockType.FUNCTION,
                    identifier = identifier,
                    declaration = decl,
                    delimiter = DELIMITER.takeIf { body != null },
                    body = body,
                    precedingDocComment = firstChildToCodeElement(node, tokenType = JSTokenTypes.DOC_COMMENT),
                )
            }

            node.isClassExpression() -> {
                val decl = getClassExpressionDeclaration(node) ?: return null
                val binding = node.binding()
                // getClassBody runs on the class expression, not the statement, so the body is the
                // expression's own braces.
                val klass = binding?.findFirstChild(BasicJavaScriptStubElementTypes.CLASS_EXPRESSION) ?: return null
                val body = getClassBody(klass)
                CodeBlock(
                    type = CodeBlockType.CLASS,
                    identifier = if (node.isAssignmentExpression()) {
                        getAssignmentIdentifier(node)
                    } else {
                        getExpressionIdentifier(node)
                    },
                    declaration = decl,
                    delimiter = DELIMITER.takeIf { body != null },
                    body = body,
                    precedingDocComment = firstChildToCodeElement(node, tokenType = JSTokenTypes.DOC_COMMENT),
                )
            }
            else -> null
        }
    }

    /**
     * For a class expression, children come from the class expression node, not the statement,
     * filtered to matched types or bound expressions, so members such as "static Bar = class {}"
     * are visited. The base is used if the expression cannot be found.
     */
    override fun collectChildCodeBlockNodes(node: SyntaxNode): Sequence<SyntaxNode> {
        return when {
            node.isClassExpression() -> {
                node.binding()?.findFirstChild(BasicJavaScriptStubElementTypes.CLASS_EXPRESSION)?.let {
                    it.children().filter { child ->
                        child.elementTypeIn(matchedTypes) || child.isClassExpression() || child.isFunctionExpression()
                    }
                } ?: super.collectChildCodeBlockNodes(node)
            }
            else -> super.collectChildCodeBlockNodes(node)
        }
    }

    /**
     * First child whose type is an assignment, variable or field; null for statements with no such
     * child.
     */
    private fun SyntaxNode.binding(): SyntaxNode? {
        return findFirstChild { it.elementTypeIn(bindingNodeTypes) }
    }

    /**
     * Is this node a direct child of the file?
     */
    private fun isTopLevel(node: SyntaxNode): Boolean {
        return node.parent()?.type == JSFileElementTypes.FILE
    }

    /**
     * Are all ancestors of this node, below the top-level one, classes or class expressions?
     * (e.g. class Foo { static Bar = class { ... } })
     */
    private fun declaredWithinReachableClass(node: SyntaxNode): Boolean {
        // Walks from node to the file, jumping three levels from a class expression past its
        // binding and statement. For "class Foo { static Bar = class { static Baz = class {} } }"
        // starting at Baz's statement the chain is [Baz statement, Bar expression, Foo, FILE];
        // dropping the first and last leaves [Bar expression, Foo], all classes, so the result is
        // true.
        val ancestors = generateSequence(node) {
            when {
                it.type == JSFileElementTypes.FILE -> null
                // Skip the binding and its statement to reach the node enclosing the class expression.
                it.type == BasicJavaScriptStubElementTypes.CLASS_EXPRESSION -> it.parent()?.parent()?.parent()
                else -> it.parent()
            }
        }.drop(1).toList().dropLast(1)

        // An empty list means no ancestors lie between node and file, the top-level case that
        // isTopLevel handles.
        if (ancestors.isEmpty()) {
            return false
        }

        val classNodeTypes = TokenSet.create(
            BasicJavaScriptStubElementTypes.CLASS,
            BasicJavaScriptStubElementTypes.CLASS_EXPRESSION,
        )
        return ancestors.all { it.elementTypeIn(classNodeTypes) }
    }

    private fun SyntaxNode.grandparent(): SyntaxNode? = parent()?.parent()

    /**
     * True for a var, expression or field statement whose binding directly contains a function
     * expression, e.g. "const f = function() {}".
     */
    private fun SyntaxNode.isFunctionExpression(): Boolean {
        val binding = binding()
        return this.elementTypeIn(expressionNodeTypes)
            && binding != null
            && binding.findFirstChild(JSStubElementTypes.FUNCTION_EXPRESSION) != null
    }

    /**
     * Same test as isFunctionExpression, but for a class expression child of the binding.
     */
    private fun SyntaxNode.isClassExpression(): Boolean {
        val binding = binding()
        return this.elementTypeIn(expressionNodeTypes)
            && binding != null
            && binding.findFirstChild(BasicJavaScriptStubElementTypes.CLASS_EXPRESSION) != null
    }

    private fun SyntaxNode.isBlockStatement(): Boolean {
        return elementTypeIn(JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS)
    }

    /**
     * Only variable and field bindings are searched; assignment bindings are named by
     * getAssignmentIdentifier.
     */
    private fun getExpressionIdentifier(node: SyntaxNode): CodeElement? {
        val expectedAssignmentNodeTypes = TokenSet.create(
            JSStubElementTypes.VARIABLE,
            BasicJavaScriptStubElementTypes.FIELD,
        )
        return node.findFirstChild { it.elementTypeIn(expectedAssignmentNodeTypes) }
            ?.let(::getIdentifier)
    }

    private fun getAssignmentIdentifier(node: SyntaxNode): CodeElement? {
        return node.findFirstChild(JSStubElementTypes.ASSIGNMENT_EXPRESSION)
            ?.findFirstChild(JSStubElementTypes.DEFINITION_EXPRESSION)
            ?.let { def -> CodeElement(def.getTextAsStr(), def.getStartOffsetAsInt()) }
    }

    /**
     * Joins three slices: statement tokens before the binding with doc comments dropped (e.g.
     * "const"), binding tokens before the class expression (e.g. "Foo ="), and class expression
     * tokens before "{". For "const Foo = class extends Base {}" this gives "const Foo = class
     * extends Base". Interior whitespace is kept and only the ends are trimmed.
     */
    private fun getClassExpressionDeclaration(node: SyntaxNode): CodeElement? {
        return if (node.elementTypeIn(expressionNodeTypes)) {
            val binding = node.findFirstChild { it.elementTypeIn(bindingNodeTypes) }
                ?: return null
            val classExpression = binding.findFirstChild(BasicJavaScriptStubElementTypes.CLASS_EXPRESSION)
                ?: return null

            (
                node.children().takeWhile { !it.elementTypeIn(bindingNodeTypes) }.removeComment()
                    + binding.children().takeWhile { it.type != BasicJavaScriptStubElementTypes.CLASS_EXPRESSION } +
                    classExpression
                        .children()
                        .takeWhile { it.type != JSTokenTypes.LBRACE }
                ).trimWhitespaces().toCodeElement()
        } else {
            null
        }
    }

    /**
     * Same three-slice join as getClassExpressionDeclaration, but the function expression is cut
     * at its block statement, e.g. "let g = function(x) { }" gives "let g = function(x)".
     */
    private fun getFunctionExpressionDeclaration(node: SyntaxNode): CodeElement? {
        return if (node.elementTypeIn(expressionNodeTypes)) {
            val binding = node.findFirstChild { it.elementTypeIn(bindingNodeTypes) }
                ?: return null
            val functionExpression = binding.findFirstChild(JSStubElementTypes.FUNCTION_EXPRESSION)
                ?: return null

            (
                node.children().takeWhile { !it.elementTypeIn(bindingNodeTypes) }.removeComment()
                    + binding.children().takeWhile { it.type != JSStubElementTypes.FUNCTION_EXPRESSION } +
                    functionExpression
                        .children()
                        .takeWhile { !it.isBlockStatement() }
                ).trimWhitespaces().toCodeElement()
        } else {
            null
        }
    }

    /**
     * Null when there is no "{" child, which also drops the delimiter; otherwise the slice runs
     * from "{" to the last child, trimmed.
     */
    private fun getClassBody(node: SyntaxNode): CodeElement? {
        val children = node.children()
        return if (children.any { it.type == JSTokenTypes.LBRACE }) {
            children.dropWhile { it.type != JSTokenTypes.LBRACE }.trimWhitespaces().toCodeElement()
        } else {
            null
        }
    }

    private fun getClassDeclaration(node: SyntaxNode): CodeElement? {
        return node
            .children()
            .takeWhile { it.type != JSTokenTypes.LBRACE }
            .removeComment()
            .trimWhitespaces()
            .toCodeElement()
    }

    /**
     * True only for expression statements holding an assignment, so var and field statements take
     * the getExpressionIdentifier path.
     */
    private fun SyntaxNode.isAssignmentExpression(): Boolean {
        return this.type == JSElementTypes.EXPRESSION_STATEMENT
            && this.findFirstChild(JSStubElementTypes.ASSIGNMENT_EXPRESSION) != null
    }

    /**
     * Delegates to the inherited overload with the identifier token type.
     */
    private fun getIdentifier(node: SyntaxNode): CodeElement? = getIdentifier(node, JSTokenTypes.IDENTIFIER)

    /**
     * Removes whitespace nodes only at both ends and keeps interior ones; the list step is needed
     * because dropLastWhile works on lists.
     */
    private fun Sequence<SyntaxNode>.trimWhitespaces(): Sequence<SyntaxNode> =
        dropWhile { it.type == JSTokenTypes.WHITE_SPACE }.toList().dropLastWhile { it.type == JSTokenTypes.WHITE_SPACE }.asSequence()
    /**
     * Drops doc comment tokens only; other comment tokens stay in the text.
     */
    private fun Sequence<SyntaxNode>.removeComment(): Sequence<SyntaxNode> = filter { it.type != JSTokenTypes.DOC_COMMENT }
}
