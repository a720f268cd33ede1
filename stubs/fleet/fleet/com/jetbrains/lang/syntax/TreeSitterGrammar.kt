// Part of the fleet syntax-tree stand-in: one tree-sitter grammar with the mapping of its node
// kinds to element types. Kinds the language maps get its constants; other kinds get one element
// type per kind, so types compare by identity; ERROR and missing nodes are error elements.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.IFileElementType
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import java.util.concurrent.ConcurrentHashMap

/** What a mapping sees of a node: its kind, whether it is named, its parent's kind, its field. */
class NodeKind internal constructor(val kind: String, val named: Boolean, internal val node: TSNode) {
  val parentKind: String? get() = node.parent?.takeUnless { it.isNull }?.type

  fun isField(name: String): Boolean =
    node.parent?.takeUnless { it.isNull }?.getChildByFieldName(name)?.let { !it.isNull && TSNode.eq(it, node) } == true
}

class TreeSitterGrammar(
  name: String,
  language: () -> TSLanguage,
  /** Kinds whose children stand in their place, so the tree has the shape the callers expect. */
  private val transparentKinds: Set<String> = emptySet(),
  private val mapping: (NodeKind) -> IElementType? = { null },
) {
  val fileType = IFileElementType(name)
  private val tsLanguage by lazy(language)
  private val plainTypes = ConcurrentHashMap<String, IElementType>()

  fun parse(text: CharSequence): SyntaxNode {
    val source = text.toString()
    val parser = TSParser()
    parser.setLanguage(tsLanguage)
    val tree = parser.parseString(null, source)
    return SyntaxNode(ParsedTree(this, tree, source), tree.rootNode)
  }

  internal fun isTransparent(node: TSNode): Boolean = node.isNamed && node.type in transparentKinds

  internal fun typeOf(node: TSNode): IElementType {
    if (node.isError || node.isMissing) return TokenType.ERROR_ELEMENT
    val kind = node.type
    val named = node.isNamed
    return mapping(NodeKind(kind, named, node))
      ?: plainTypes.getOrPut(if (named) kind else "'$kind'") { IElementType(kind) }
  }
}

/** A parsed text: the tree-sitter tree, the text, and the map from UTF-8 byte offsets to chars. */
internal class ParsedTree(val grammar: TreeSitterGrammar, val tree: org.treesitter.TSTree, val text: String) {
  // The native side reads the string as modified UTF-8: 1, 2 or 3 bytes per UTF-16 char.
  private val charAtByte: IntArray? = if (text.all { it in '\u0001'..'\u007f' }) null else {
    val map = IntArray(text.sumOf { bytes(it) } + 1)
    var b = 0
    text.forEachIndexed { i, c -> repeat(bytes(c)) { map[b++] = i } }
    map[b] = text.length
    map
  }

  private fun bytes(c: Char) = when (c) {
    in '\u0001'..'\u007f' -> 1
    in '\u0000'..'\u07ff' -> 2
    else -> 3
  }

  fun charOffset(byteOffset: Int): Int = charAtByte?.let { it[byteOffset.coerceAtMost(it.size - 1)] } ?: byteOffset.coerceAtMost(text.length)
}
