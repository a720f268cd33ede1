package ai.grazie.code.features.java

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import org.treesitter.TreeSitterJava

/**
 * Maps tree-sitter node kinds to Java element and token types. Kinds not listed map to null.
 */
private val javaGrammar = TreeSitterGrammar("java.FILE", ::TreeSitterJava) {
  // Branches are tried in order. The guarded type_identifier case must stay above the plain one,
  // or a declaration's type would be taken as its name. A variable_declarator is a FIELD only
  // directly under field_declaration.
  when (it.kind) {
    "class_declaration", "interface_declaration", "enum_declaration", "record_declaration",
    "annotation_type_declaration" -> JavaElementType.CLASS
    "method_declaration", "constructor_declaration" -> JavaElementType.METHOD
    "variable_declarator" -> if (it.parentKind == "field_declaration") JavaElementType.FIELD else JavaElementType.LOCAL_VARIABLE
    "formal_parameter", "catch_formal_parameter" -> JavaElementType.PARAMETER
    // A plain class name standing as a declaration's type is a TYPE, so the declaration's name is its first IDENTIFIER.
    "type_identifier" if it.isField("type") -> JavaElementType.TYPE
    "identifier", "type_identifier" -> JavaTokenType.IDENTIFIER
    else -> null
  }
}

/** Parses Java through the tree-sitter Java grammar into SyntaxNode trees. */
class JavaPsiParser : FleetPsiParser(javaGrammar)
