// Stand-in for the fleet C# parser's token types and node roles. A node's element type implements
// the role interface of the part the tree-sitter kind plays (type or member declaration,
// statement, expression, declared name, attribute).
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.NodeKind
import java.util.concurrent.ConcurrentHashMap

interface CsTypeDeclarationNode
interface CsMemberDeclarationNode
interface CsStatementNode
interface CsExpressionNode
interface CsIdRoleNode
interface CsAttributeDeclarationNode

object CSharpTokenType {
  @JvmField val COMMENT = IElementType("C_STYLE_COMMENT")
  @JvmField val LBRACE = IElementType("LBRACE")
  @JvmField val RBRACE = IElementType("RBRACE")
  @JvmField val LPARENTH = IElementType("LPARENTH")
  @JvmField val RPARENTH = IElementType("RPARENTH")
  @JvmField val LBRACKET = IElementType("LBRACKET")
  @JvmField val RBRACKET = IElementType("RBRACKET")
  @JvmField val COMMENTS = TokenSet.create(COMMENT)
}

private val typeDeclarations = setOf(
  "class_declaration", "struct_declaration", "interface_declaration", "enum_declaration",
  "record_declaration", "delegate_declaration",
)
private val memberDeclarations = setOf(
  "method_declaration", "constructor_declaration", "destructor_declaration", "property_declaration",
  "field_declaration", "event_declaration", "event_field_declaration", "indexer_declaration",
  "operator_declaration", "conversion_operator_declaration", "enum_member_declaration",
)
private val roleTypes = ConcurrentHashMap<String, IElementType>()

private class TypeDeclaration(kind: String) : IElementType(kind), CsTypeDeclarationNode
private class MemberDeclaration(kind: String) : IElementType(kind), CsMemberDeclarationNode
private class Statement(kind: String) : IElementType(kind), CsStatementNode
private class Expression(kind: String) : IElementType(kind), CsExpressionNode
private class DeclaredName(kind: String) : IElementType(kind), CsIdRoleNode
private class Attribute(kind: String) : IElementType(kind), CsAttributeDeclarationNode

internal fun csharpElementType(node: NodeKind): IElementType? {
  val kind = node.kind
  if (!node.named) return when (kind) {
    "{" -> CSharpTokenType.LBRACE
    "}" -> CSharpTokenType.RBRACE
    "(" -> CSharpTokenType.LPARENTH
    ")" -> CSharpTokenType.RPARENTH
    "[" -> CSharpTokenType.LBRACKET
    "]" -> CSharpTokenType.RBRACKET
    else -> null
  }
  return when {
    kind == "comment" -> CSharpTokenType.COMMENT
    kind in typeDeclarations -> roleTypes.getOrPut(kind) { TypeDeclaration(kind) }
    kind in memberDeclarations -> roleTypes.getOrPut(kind) { MemberDeclaration(kind) }
    kind.endsWith("_statement") -> roleTypes.getOrPut(kind) { Statement(kind) }
    kind.endsWith("_expression") || kind.endsWith("_literal") -> roleTypes.getOrPut(kind) { Expression(kind) }
    kind == "attribute_list" -> roleTypes.getOrPut(kind) { Attribute(kind) }
    // the identifier that names its declaration
    kind == "identifier" && node.isField("name") -> roleTypes.getOrPut("name") { DeclaredName(kind) }
    else -> null
  }
}
