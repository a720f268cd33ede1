// Stand-in for the fleet Python parser and its element and token types, over the tree-sitter
// Python grammar.
package fleet.com.jetbrains.python

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import org.treesitter.TreeSitterPython

object PyElementTypes {
  @JvmField val CLASS_DECLARATION = IElementType("CLASS_DECLARATION")
  @JvmField val FUNCTION_DECLARATION = IElementType("FUNCTION_DECLARATION")
  @JvmField val ASSIGNMENT_STATEMENT = IElementType("ASSIGNMENT_STATEMENT")
  @JvmField val PARAMETER_LIST = IElementType("PARAMETER_LIST")
  @JvmField val NAMED_PARAMETER = IElementType("NAMED_PARAMETER")
}

object PyTokenTypes {
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
}

private val pythonGrammar = TreeSitterGrammar("python.FILE", ::TreeSitterPython) {
  when (it.kind) {
    "class_definition" -> PyElementTypes.CLASS_DECLARATION
    "function_definition" -> PyElementTypes.FUNCTION_DECLARATION
    "assignment" -> PyElementTypes.ASSIGNMENT_STATEMENT
    "parameters", "lambda_parameters" -> PyElementTypes.PARAMETER_LIST
    "default_parameter", "typed_parameter", "typed_default_parameter" -> PyElementTypes.NAMED_PARAMETER
    "identifier" -> PyTokenTypes.IDENTIFIER
    else -> null
  }
}

class PythonPsiParser : FleetPsiParser(pythonGrammar)
