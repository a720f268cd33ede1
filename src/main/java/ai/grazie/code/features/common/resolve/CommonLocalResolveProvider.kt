package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.insight.psi.startOffsetAsInt
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Resolves a name to its definition inside the same file. Declarations have a type in
 * [declarationTypes] and are named by their first child of a type in [nameTypes]; every name child
 * of a node in [nameListTypes] (a parameter list) is a definition too. A definition is visible in
 * its scope, the nearest enclosing declaration (or the file); of the visible ones the innermost
 * scope wins, and in one scope the last definition before the reference. A reference is a leaf of a
 * type in [referenceTypes].
 */
open class CommonLocalResolveProvider<PathType, DocumentType>(
  val language: Language,
  private val languageProvider: LanguageProvider<PathType>,
  private val documentProvider: DocumentProvider<PathType, DocumentType>,
  private val syntaxNodeProvider: SyntaxNodeProvider<PathType>,
  private val declarationTypes: Set<IElementType>,
  private val nameTypes: Set<IElementType>,
  private val nameListTypes: Set<IElementType> = emptySet(),
  private val referenceTypes: Set<IElementType> = nameTypes,
) {
  /** The position of the definition of the name at [offset] in the file, or null. */
  suspend fun resolve(path: PathType, offset: Int): SourcePosition? {
    // A file of another language is never resolved here, even if its text would parse.
    if (languageProvider.language(path) != language) return null
    val text = Documents.textByPath(documentProvider, path) ?: return null
    val root = syntaxNodeProvider.parse(text, language) ?: return null
    return resolve(root, offset)?.let { SourcePosition(path, it.startOffsetAsInt) }
  }

  /** The name node of the definition of the name at [offset] (or just before it) under [root]. */
  fun resolve(root: SyntaxNode, offset: Int): SyntaxNode? {
    // With the caret just after a name, as in "foo|" at offset 3, only offset - 1 hits the name's
    // leaf, so it is tried second. When both offsets hit a reference, the one at offset wins.
    val reference = sequenceOf(offset, offset - 1).mapNotNull { root.findLeaf(it) }.firstOrNull { it.type in referenceTypes }
      ?: return null
    val name = reference.text.toString()
    // Candidates match by text alone. Unrelated declarations with the same name stay candidates
    // until the scope filter below.
    val definitions = root.descendants().flatMap { definedNames(it) }.filter { it.first.text.toString() == name }.toList()
    // A name that is itself a definition resolves to itself.
    definitions.firstOrNull { it.first == reference }?.let { return it.first }
    // The index of a scope in this list ranks it: a lower index means a more inner scope.
    val scopesOfReference = reference.ancestors().toList()
    // Within one scope, definitions at or before the reference sort by descending start, so the
    // nearest comes first. Later ones get Int.MAX_VALUE and are used only when nothing earlier
    // exists. For example, names at 10 and 40 with the reference at 50 get keys -10 and -40, so 40
    // wins.
    return definitions
      .filter { (_, scope) -> scope in scopesOfReference }
      .sortedWith(compareBy<Pair<SyntaxNode, SyntaxNode>> { (_, scope) -> scopesOfReference.indexOf(scope) }
        .thenBy { (nameNode, _) -> if (nameNode.startOffsetAsInt <= reference.startOffsetAsInt) -nameNode.startOffsetAsInt else Int.MAX_VALUE })
      .firstOrNull()?.first
  }

  /** The names a node defines, each with the scope it is visible in. */
  private fun definedNames(node: SyntaxNode): Sequence<Pair<SyntaxNode, SyntaxNode>> {
    // A declaration defines at most one name. A name list defines every name child it has.
    val names = when (node.type) {
      in declarationTypes -> listOfNotNull(node.findFirstChild { it.type in nameTypes })
      in nameListTypes -> node.children().filter { it.type in nameTypes }
      else -> return emptySequence()
    }
    // The search starts above the node, so a declaration is never its own scope. A node with no
    // parent ends the search, and the node itself is the fallback.
    val scope = node.parent()?.ancestors()?.firstOrNull { it.type in declarationTypes || it.parent() == null } ?: node
    return names.asSequence().map { it to scope }
  }
}
