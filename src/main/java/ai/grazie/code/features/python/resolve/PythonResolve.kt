/*
 * Binds the shared symbol collector and local resolver to Python element types, with IDENTIFIER
 * tokens naming declarations. The collector reports class and function declarations. The resolver
 * adds assignments and named parameters, and through the parameter-list setting every IDENTIFIER
 * child of a parameter list is a definition too.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes

class PythonSymbolCollector<PathType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, *>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
  symbolsToCollect: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<PathType>(
  Language.python, languageProvider, documentProvider, syntaxNodeProvider,
  symbolsToCollect.associate { it.elementType to it.name }, setOf(PyTokenTypes.IDENTIFIER),
) {
  // Each entry's name, CLASS or FUNCTION, is stored as the symbol type of what is found under that
  // element type.
  enum class SymbolType(val elementType: IElementType) {
    CLASS(PyElementTypes.CLASS_DECLARATION),
    FUNCTION(PyElementTypes.FUNCTION_DECLARATION),
  }
}

/**
 * Of definitions of one name in one scope, the last one before the reference wins, so of two
 * assignments above a use the nearer one is chosen.
 */
class PythonLocalResolveProvider<PathType, DocumentType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, DocumentType>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
) : CommonLocalResolveProvider<PathType, DocumentType>(
  Language.python, languageProvider, documentProvider, syntaxNodeProvider,
  setOf(PyElementTypes.CLASS_DECLARATION, PyElementTypes.FUNCTION_DECLARATION, PyElementTypes.ASSIGNMENT_STATEMENT, PyElementTypes.NAMED_PARAMETER),
  setOf(PyTokenTypes.IDENTIFIER),
  nameListTypes = setOf(PyElementTypes.PARAMETER_LIST),
)
