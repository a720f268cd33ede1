/*
 * Turns a file of one language into symbol definitions: it parses the text and keeps each syntax
 * node whose element type is a key of the symbol-type map and that has a name child. The path
 * overload checks the language and loads the text, then hands off to the text overload, which does
 * the parsing. Callers that already hold the text call the text overload directly and so skip the
 * language check.
 */
package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.insight.psi.startOffsetAsInt
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Collects the declarations of one language whose element types [symbolTypes] names, each as the
 * symbol type given there; a declaration's name is its first child of a type in [nameTypes].
 */
open class CommonSymbolCollector<PathType>(
  override val language: Language,
  private val languageProvider: LanguageProvider<PathType>,
  private val documentProvider: DocumentProvider<PathType, *>,
  private val syntaxNodeProvider: SyntaxNodeProvider<PathType>,
  private val symbolTypes: Map<IElementType, String>,
  private val nameTypes: Set<IElementType>,
) : SymbolCollector<PathType> {
  /**
   * Returns empty both for a file of another language and for a path with no document, so these
   * look the same as a file without declarations.
   */
  override suspend fun collectSymbols(path: PathType): List<SymbolDefinition> {
    if (languageProvider.language(path) != language) return emptyList()
    val text = Documents.textByPath(documentProvider, path) ?: return emptyList()
    return collectSymbols(path, text)
  }

  override suspend fun collectSymbols(path: PathType, text: CharSequence): List<SymbolDefinition> {
    val root = syntaxNodeProvider.parse(text, language) ?: return emptyList()
    // Walks every descendant of the root, so nested declarations, such as a method inside a class,
    // are each reported.
    return root.descendants().mapNotNull { node ->
      val symbolType = symbolTypes[node.type] ?: return@mapNotNull null
      // A declaration with no name child of a type in nameTypes is dropped rather than reported
      // with an empty name.
      val name = node.findFirstChild { it.type in nameTypes } ?: return@mapNotNull null
      // Start and end span the whole declaration node, while the last offset is where its name
      // begins.
      SymbolDefinition(name.getTextAsStr(), symbolType, path, node.startOffsetAsInt, node.endOffsetAsInt, name.startOffsetAsInt)
    }.toList()
  }
}
