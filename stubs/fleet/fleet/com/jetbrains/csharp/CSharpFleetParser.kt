// Stand-in for the fleet C# parser, over the tree-sitter C# grammar.
package fleet.com.jetbrains.csharp

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.csharp.parser.csharpElementType
import fleet.com.jetbrains.lang.syntax.TreeSitterGrammar
import org.treesitter.TreeSitterCSharp

private val csharpGrammar = TreeSitterGrammar("csharp.FILE", ::TreeSitterCSharp, mapping = ::csharpElementType)

class CSharpFleetParser : FleetPsiParser(csharpGrammar)
