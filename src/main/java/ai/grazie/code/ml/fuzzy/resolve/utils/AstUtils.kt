/*
 * Parses source text into a syntax tree for Java, Kotlin, Python, JavaScript or TypeScript and
 * answers structural queries on it by checking node and token types for each language. getAst
 * builds the root. The other functions take that root or nodes found in it: calls from
 * getFunctionsCalls or getCallUnderCaret, and identifiers from getIdentifierAtOffset, which
 * getMethodDeclarationNode matches to a declaration by exact offsets. The only shared state is two
 * constant type sets used by getClassIdentifier. Other languages get null, an empty sequence or
 * list, or an empty string rather than an error.
 */
package ai.grazie.code.ml.fuzzy.resolve.utils

import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.psi.getTextAsStr

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import fleet.com.intellij.lang.javascript.BasicJavaScriptStubElementTypes
import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.descendantsByOffset
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/**
 * Node types that count as a class declaration across the languages; getClassIdentifier returns an
 * empty string for any other enclosing node.
 */
private val classTypes = setOf(KtNodeTypes.CLASS, JavaElementType.CLASS, PyElementTypes.CLASS_DECLARATION, BasicJavaScriptStubElementTypes.CLASS, BasicJavaScriptStubElementTypes.TYPESCRIPT_CLASS)
/**
 * Identifier token types of all languages together, so getClassIdentifier can read a class name
 * without being told the language.
 */
private val identifierTypes = setOf(KtTokens.IDENTIFIER, JavaTokenType.IDENTIFIER, PyTokenTypes.IDENTIFIER, JSTokenTypes.IDENTIFIER)

/**
 * Returns null for any language outside the five handled, so callers must check the result before
 * passing it as a root to the functions below.
 */
fun getAst(text: String, language: Language) = when(language) {
    Language.java -> JavaPsiParser().parse2(text)
    Language.kotlin -> KotlinPsiParser().parse2(text)
    Language.python -> PythonPsiParser().parse2(text)
    Language.javaScript -> JsxPsiParser().parse2(text)
    Language.typeScript -> TxPsiParser().parse2(text)
    else -> null
}

/**
 * Yields a lazy filtered sequence of call nodes anywhere below ast, in whatever order
 * descendants() produces; JavaScript and TypeScript share one call node type.
 */
fun getFunctionsCalls(ast: SyntaxNode, language: Language) = when (language) {
    Language.java -> ast.descendants().filter { node -> node.type == JavaElementType.METHOD_CALL_EXPRESSION }
    Language.kotlin -> ast.descendants().filter { node -> node.type == KtNodeTypes.CALL_EXPRESSION }
    Language.python -> ast.descendants().filter { node -> node.type == PyElementTypes.CALL_EXPRESSION }
    Language.javaScript -> ast.descendants().filter { node -> node.type == BasicJavaScriptStubElementTypes.CALL_EXPRESSION }
    Language.typeScript -> ast.descendants().filter { node -> node.type == BasicJavaScriptStubElementTypes.CALL_EXPRESSION }
    else -> emptySequence()
}
/**
 * A declaration matches only when its name token has exactly the same start and end offsets as
 * definitionIdentifier, so an identifier taken from another parse or another text never matches; a
 * null identifier gives null at once.
 */
fun getMethodDeclarationNode(ast: SyntaxNode, language: Language, definitionIdentifier: SyntaxNode?) = if (definitionIdentifier == null) {
    null
} else when(language) {
    Language.java -> ast.descendants().filter { node -> node.type == JavaElementType.METHOD }.firstOrNull { method -> method.findFirstChild(JavaTokenType.IDENTIFIER)?.let { it.startOffset == definitionIdentifier.startOffset && it.endOffset == definitionIdentifier.endOffset } == true }
    // Falls back to the primary constructor declared next to the identifier
    Language.kotlin -> ast.descendants().filter { node -> node.type == KtNodeTypes.FUN }.firstOrNull { method -> method.findFirstChild(KtTokens.IDENTIFIER)?.let { it.startOffset == definitionIdentifier.startOffset && it.endOffset == definitionIdentifier.endOffset } == true }
        ?: definitionIdentifier.parent()?.findFirstChild { it.type == KtNodeTypes.PRIMARY_CONSTRUCTOR }
    // Python also accepts class declarations, and a target expression whose parent directly holds
    // a lambda, as in f = lambda x: x, so a call to f resolves to that assignment target.
    Language.python -> ast.descendants().filter { node -> node.type == PyElementTypes.FUNCTION_DECLARATION || node.type == PyElementTypes.CLASS_DECLARATION || (node.type == PyElementTypes.TARGET_EXPRESSION && node.parent()?.children()?.any { it.type == PyElementTypes.LAMBDA_EXPRESSION } == true) }.firstOrNull { method -> method.children().any { (it.type == PyTokenTypes.IDENTIFIER) && (it.startOffset == definitionIdentifier.startOffset && it.endOffset == definitionIdentifier.endOffset) } }
    // The safe cast turns a node type that is not an IElementType into null, which the contains
    // check does not match, so such nodes are skipped instead of raising.
    Language.javaScript -> ast.descendants().filter { node -> JSElementTypes.FUNCTIONS.contains(node.type as? IElementType) }.firstOrNull { method -> method.children().any { (it.type == JSTokenTypes.IDENTIFIER) && (it.startOffset == definitionIdentifier.startOffset && it.endOffset == definitionIdentifier.endOffset) } }
    Language.typeScript -> ast.descendants().filter { node -> JSElementTypes.FUNCTIONS.contains(node.type as? IElementType) }.firstOrNull { method -> method.children().any { (it.type == JSTokenTypes.IDENTIFIER) && (it.startOffset == definitionIdentifier.startOffset && it.endOffset == definitionIdentifier.endOffset) } }
    else -> null
}

/**
 * Of the nodes that descendantsByOffset returns for offset, picks the first whose type is that
 * language's identifier token; it returns null when none matches or the language is unsupported.
 */
fun getIdentifierAtOffset(ast: SyntaxNode, language: Language, offset: Int) =  ast.descendantsByOffset(offset).firstOrNull {
    when(language) {
        Language.java -> it.type == JavaTokenType.IDENTIFIER
        Language.kotlin -> it.type == KtTokens.IDENTIFIER
        Language.python -> it.type == PyTokenTypes.IDENTIFIER
        Language.javaScript -> it.type == JSTokenTypes.IDENTIFIER
        Language.typeScript -> it.type == JSTokenTypes.IDENTIFIER
        else -> false
    }
}

/**
 * Only the direct parent counts, after one optional extra step up. A Kotlin FUN goes through
 * CLASS_BODY to CLASS, and a Python function goes through STATEMENT_LIST to CLASS_DECLARATION. A
 * Java METHOD must sit directly in CLASS. Anything else, including a missing parent, gives an
 * empty string.
 */
fun getClassIdentifier(methodDeclarationNode: SyntaxNode): String {
    var parentClassNode = methodDeclarationNode.parent() ?: return ""
        // Kotlin and Python wrap class members in a body node, so the class is one level higher
        // than for Java and JavaScript.
        if (setOf(KtNodeTypes.CLASS_BODY, PyElementTypes.STATEMENT_LIST).contains(parentClassNode.type)) parentClassNode = parentClassNode.parent() ?: return ""
        if (classTypes.contains(parentClassNode.type).not()) return ""
    return parentClassNode.findFirstChild { it.type in identifierTypes }?.getTextAsStr() ?: ""
}

/**
 * The result is null when the node has no modifier list. Python, like any language not listed,
 * gets an empty list, because the trailing toList is applied to whatever the when yields.
 */
fun extractModifiers(methodNode: SyntaxNode, language: Language) = when (language) {
    // Kotlin drops whitespace and annotation entries, so for @Test private suspend fun the list is
    // private and suspend.
    Language.kotlin -> methodNode.findFirstChild { it.type == KtNodeTypes.MODIFIER_LIST}?.children()?.filter { it.type != KtTokens.WHITE_SPACE && it.type != KtNodeTypes.ANNOTATION_ENTRY}?.map { it.getTextAsStr().trim() }
    Language.java -> methodNode.findFirstChild { it.type == JavaElementType.BASIC_MODIFIER_LIST }?.children()?.map { it.getTextAsStr().trim() }
    Language.javaScript -> methodNode.findFirstChild { it.type == BasicJavaScriptStubElementTypes.ATTRIBUTE_LIST }?.children()?.map { it.getTextAsStr().trim() }
    Language.typeScript -> methodNode.findFirstChild { it.type == BasicJavaScriptStubElementTypes.ATTRIBUTE_LIST }?.children()?.map { it.getTextAsStr().trim() }
    else -> emptySequence()
}?.toList()

/**
 * Unlike getIdentifierAtOffset, this takes the last matching node in the sequence; for a nested
 * call such as f(g()), it picks whichever enclosing call comes later in that order.
 */
fun getCallUnderCaret(ast: SyntaxNode, language: Language, caretOffset: Int) = ast.descendantsByOffset(caretOffset).lastOrNull {
    when(language) {
        Language.java -> it.type == JavaElementType.METHOD_CALL_EXPRESSION
        Language.kotlin -> it.type == KtNodeTypes.CALL_EXPRESSION
        Language.python -> it.type == PyElementTypes.CALL_EXPRESSION
        Language.javaScript -> it.type == BasicJavaScriptStubElementTypes.CALL_EXPRESSION
        Language.typeScript -> it.type == BasicJavaScriptStubElementTypes.CALL_EXPRESSION
        else -> false
    }
}

/**
 * For Java, node is the callee reference and its first child is the qualifier; a qualified
 * qualifier is followed to its last child while a dot is present, returning the last segment's
 * text.
 */
fun getObjectIdentifier(node: SyntaxNode, language: Language): String {
    // For a.b.c.foo(), the first child a.b.c contains a dot, so its last child c is taken; c has
    // no dot, so "c" is returned.
    if (language == Language.java) {
        if (node.children().toList().isEmpty()) return ""
        var objIdentifier = node.children().first()
        if (objIdentifier.type != JavaElementType.REFERENCE_EXPRESSION) return ""
        // Walk down qualified references to the last segment
        while ( objIdentifier.findFirstChild { it.type == JavaTokenType.DOT } != null) objIdentifier = objIdentifier.children().last()
        return objIdentifier.getTextAsStr()
    }
    else if (language == Language.kotlin)  {
        // This works two levels above node and shadows the parameter. If that level is a qualified
        // expression, its first child is the receiver part.
        val node = node.parent()?.parent() ?: return ""
        if (node.children().toList().isEmpty()) return ""
        var child = node.children().first()
        // For x.get().foo(), the receiver x.get() ends in a call, so its first child x is taken
        // and "x" returned; for a.b.foo(), the receiver a.b ends in b, giving "b".
        while (child.type == KtNodeTypes.DOT_QUALIFIED_EXPRESSION || child.type == KtNodeTypes.SAFE_ACCESS_EXPRESSION) {
            child = when (child.children().last().type) {
                KtNodeTypes.CALL_EXPRESSION -> child.children().first()
                else -> child.children().last()
            }
        }
        return child.getTextAsStr()
    }
    else if (language == Language.python) {
        if (node.children().toList().isEmpty()) return ""
        val preDotExpr = node.children().first()
        // A receiver that is itself a call, as in f().g(), has no name to report, so an empty
        // string is returned.
        if (preDotExpr.type == PyElementTypes.CALL_EXPRESSION) return ""
        return preDotExpr.findFirstChild { it.type == PyTokenTypes.IDENTIFIER }?.getTextAsStr() ?: ""
    }
    else if (language == Language.javaScript || language == Language.typeScript) {
        if (node.children().toList().isEmpty()) return ""
        val preDotExpr = node.children().first()
        // A receiver that is a class expression yields an empty string; otherwise its first direct
        // identifier token is read.
        if (preDotExpr.type == BasicJavaScriptStubElementTypes.CLASS_EXPRESSION) return ""
        return preDotExpr.findFirstChild { it.type == JSTokenTypes.IDENTIFIER }?.getTextAsStr() ?: ""
    }
    return ""
}
