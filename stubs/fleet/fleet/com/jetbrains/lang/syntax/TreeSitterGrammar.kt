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
  // The native side reads the string as UTF-8: 1 to 3 bytes a char, 4 for a surrogate pair.
  private val charAtByte: IntArray? = if (text.all { it < '\u0080' }) null else {
    val bytes = text.toByteArray(Charsets.UTF_8)
    val map = IntArray(bytes.size + 1)
    var i = 0
    var b = 0
    while (i < text.length) {
      val pair = text[i].isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()
      val size = when {
        pair -> 4
        text[i] < '\u0080' -> 1
        text[i] < '\u0800' -> 2
        else -> 3
      }
      repeat(size) { if (b < bytes.size) map[b++] = i }
      i += if (pair) 2 else 1
    }
    map[bytes.size] = text.length
    map
  }

  fun charOffset(byteOffset: Int): Int = charAtByte?.let { it[byteOffset.coerceAtMost(it.size - 1)] } ?: byteOffset.coerceAtMost(text.length)
}
