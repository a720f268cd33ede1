// Stand-in for the fleet Kotlin parser and its node types, over the tree-sitter Kotlin grammar.
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import org.treesitter.TreeSitterKotlin

object KtNodeTypes {
  @JvmField val CLASS = IElementType("CLASS")
  @JvmField val OBJECT_DECLARATION = IElementType("OBJECT_DECLARATION")
  @JvmField val FUN = IElementType("FUN")
  @JvmField val PROPERTY = IElementType("PROPERTY")
  @JvmField val VALUE_PARAMETER = IElementType("VALUE_PARAMETER")
}

private val kotlinGrammar = TreeSitterGrammar("kotlin.FILE", ::TreeSitterKotlin) {
  when (it.kind) {
    "class_declaration" -> KtNodeTypes.CLASS
    "object_declaration", "companion_object" -> KtNodeTypes.OBJECT_DECLARATION
    "function_declaration" -> KtNodeTypes.FUN
    // the name of a property sits in its variable_declaration
    "variable_declaration" -> KtNodeTypes.PROPERTY
    "parameter", "class_parameter", "lambda_parameter" -> KtNodeTypes.VALUE_PARAMETER
    "simple_identifier", "type_identifier" -> KtTokens.IDENTIFIER
    else -> null
  }
}

class KotlinPsiParser : FleetPsiParser(kotlinGrammar)
