// Stand-in for the com.obdeza C/C++ parser, its node types and comment token set, over the
// tree-sitter C++ grammar (which also reads C). Declarator wrappers are flattened so that a
// declaration's name is its direct IDENTIFIER child, as the callers expect.
package com.obdeza

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.NodeKind
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import org.treesitter.TSNode
import org.treesitter.TreeSitterCpp

object CppNodes {
  @JvmField val FUNCTION_DECLARATION = IElementType("FUNCTION_DECLARATION")
  @JvmField val CLASS_DECLARATION = IElementType("CLASS_DECLARATION")
  @JvmField val STRUCT_DECLARATION = IElementType("STRUCT_DECLARATION")
  @JvmField val METHOD_DECLARATION = IElementType("METHOD_DECLARATION")
  @JvmField val DESTRUCTOR_DECLARATION = IElementType("DESTRUCTOR_DECLARATION")
  @JvmField val CONSTRUCTOR_DECLARATION = IElementType("CONSTRUCTOR_DECLARATION")
  @JvmField val STATIC_FIELD_DECLARATION = IElementType("STATIC_FIELD_DECLARATION")
  @JvmField val STATIC_METHOD_DECLARATION = IElementType("STATIC_METHOD_DECLARATION")
  @JvmField val TYPEDEF_DECLARATION = IElementType("TYPEDEF_DECLARATION")
  @JvmField val OPERATOR_DECLARATION = IElementType("OPERATOR_DECLARATION")
  @JvmField val TEMPLATE_DECLARATION = IElementType("TEMPLATE_DECLARATION")
  @JvmField val LAMBDA_EXPRESSION = IElementType("LAMBDA_EXPRESSION")
  @JvmField val LINE_STATEMENT = IElementType("LINE_STATEMENT")
  @JvmField val IF_STATEMENT = IElementType("IF_STATEMENT")
  /** loops, switch and try: statements that hold blocks */
  @JvmField val KOPS_LIKE_STATEMENT = IElementType("KOPS_LIKE_STATEMENT")
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
  @JvmField val COMMENT = IElementType("COMMENT")
}

object CppAdaptedTokenTypeProvider {
  val comments: TokenSet = TokenSet.create(CppNodes.COMMENT)
}

private val TSNode.children get() = (0 until childCount).map { getChild(it) }
private fun TSNode.has(kind: String): Boolean = children.any { it.type == kind }
private fun TSNode.declarator(): TSNode? = getChildByFieldName("declarator")?.takeUnless { it.isNull }
/** The innermost declarator: the declared name. */
private fun TSNode.declaredName(): TSNode? = generateSequence(declarator()) { it.declarator() }.lastOrNull()
private fun TSNode.isFunction(): Boolean = generateSequence(declarator()) { it.declarator() }.any { it.type == "function_declarator" }

private val lineStatements = setOf(
  "expression_statement", "return_statement", "break_statement", "continue_statement",
  "goto_statement", "throw_statement", "co_return_statement",
)
private val blockStatements = setOf(
  "for_statement", "for_range_loop", "while_statement", "do_statement", "switch_statement", "try_statement",
)

private fun cppElementType(n: NodeKind): IElementType? {
  val node = n.node
  return when (n.kind) {
    "function_definition", "field_declaration", "declaration" -> {
      val inClass = n.parentKind == "field_declaration_list"
      val isStatic = node.has("storage_class_specifier")
      when {
        n.kind == "declaration" && n.parentKind in setOf("compound_statement", "case_statement") -> CppNodes.LINE_STATEMENT
        !node.isFunction() -> if (inClass && isStatic) CppNodes.STATIC_FIELD_DECLARATION else null
        !inClass && n.kind != "field_declaration" -> CppNodes.FUNCTION_DECLARATION
        node.declaredName()?.type == "destructor_name" -> CppNodes.DESTRUCTOR_DECLARATION
        node.declaredName()?.type == "operator_name" -> CppNodes.OPERATOR_DECLARATION
        isStatic -> CppNodes.STATIC_METHOD_DECLARATION
        node.getChildByFieldName("type").let { it == null || it.isNull } -> CppNodes.CONSTRUCTOR_DECLARATION
        else -> CppNodes.METHOD_DECLARATION
      }
    }
    "class_specifier" -> CppNodes.CLASS_DECLARATION.takeIf { node.has("field_declaration_list") }
    "struct_specifier" -> CppNodes.STRUCT_DECLARATION.takeIf { node.has("field_declaration_list") }
    "type_definition", "alias_declaration" -> CppNodes.TYPEDEF_DECLARATION
    "template_declaration" -> CppNodes.TEMPLATE_DECLARATION
    "lambda_expression" -> CppNodes.LAMBDA_EXPRESSION
    "if_statement" -> CppNodes.IF_STATEMENT
    in lineStatements -> CppNodes.LINE_STATEMENT
    in blockStatements -> CppNodes.KOPS_LIKE_STATEMENT
    "comment" -> CppNodes.COMMENT
    "identifier", "field_identifier" -> CppNodes.IDENTIFIER
    "type_identifier" -> CppNodes.IDENTIFIER.takeIf { n.isField("name") }
    else -> null
  }
}

private val cppGrammar = TreeSitterGrammar(
  "cpp.FILE", ::TreeSitterCpp,
  transparentKinds = setOf("function_declarator", "pointer_declarator", "reference_declarator", "destructor_name"),
  mapping = ::cppElementType,
)

class CppFleetDefaultParser : FleetPsiParser(cppGrammar)
