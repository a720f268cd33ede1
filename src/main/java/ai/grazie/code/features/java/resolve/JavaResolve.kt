/*
 * Binds the shared symbol collector and local resolver to Java element types. The collector
 * reports classes and methods, each named by its IDENTIFIER child. The resolver also treats
 * fields, local variables and parameters as definitions and accepts TYPE nodes as references, so a
 * class name used as a declaration's type resolves to the class.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType

/**
 * symbolsToCollect narrows which kinds are reported; each kind's enum name becomes its symbol type
 * string, such as METHOD.
 */
class JavaSymbolCollector<PathType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, *>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
  symbolsToCollect: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<PathType>(
  Language.java, languageProvider, documentProvider, syntaxNodeProvider,
  symbolsToCollect.associate { it.elementType to it.name }, setOf(JavaTokenType.IDENTIFIER),
) {
  // Each entry pairs a reported symbol type with the Java element type it is found under.
  enum class SymbolType(val elementType: IElementType) {
    CLASS(JavaElementType.CLASS),
    METHOD(JavaElementType.METHOD),
  }
}

class JavaLocalResolveProvider<PathType, DocumentType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, DocumentType>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
) : CommonLocalResolveProvider<PathType, DocumentType>(
  Language.java, languageProvider, documentProvider, syntaxNodeProvider,
  setOf(JavaElementType.CLASS, JavaElementType.METHOD, JavaElementType.FIELD, JavaElementType.LOCAL_VARIABLE, JavaElementType.PARAMETER),
  setOf(JavaTokenType.IDENTIFIER),
  referenceTypes = setOf(JavaTokenType.IDENTIFIER, JavaElementType.TYPE),
)
