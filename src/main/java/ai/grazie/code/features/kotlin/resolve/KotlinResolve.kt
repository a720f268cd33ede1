/*
 * Binds the shared symbol collector and local resolver to Kotlin element types, with IDENTIFIER
 * tokens naming declarations. The collector reports classes, object declarations and functions.
 * The resolver also counts properties and value parameters as definitions, and because no
 * reference types are passed, only IDENTIFIER leaves are resolved.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

class KotlinSymbolCollector<PathType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, *>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
  symbolsToCollect: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<PathType>(
  Language.kotlin, languageProvider, documentProvider, syntaxNodeProvider,
  symbolsToCollect.associate { it.elementType to it.name }, setOf(KtTokens.IDENTIFIER),
) {
  // Each entry's name becomes the symbol type string stored with a definition, for example
  // FUNCTION for a FUN node.
  enum class SymbolType(val elementType: IElementType) {
    CLASS(KtNodeTypes.CLASS),
    OBJECT(KtNodeTypes.OBJECT_DECLARATION),
    FUNCTION(KtNodeTypes.FUN),
  }
}

/**
 * These declaration types also bound scopes, so a property declared inside a function is visible
 * only within that function.
 */
class KotlinLocalResolveProvider<PathType, DocumentType>(
  languageProvider: LanguageProvider<PathType>,
  documentProvider: DocumentProvider<PathType, DocumentType>,
  syntaxNodeProvider: SyntaxNodeProvider<PathType>,
) : CommonLocalResolveProvider<PathType, DocumentType>(
  Language.kotlin, languageProvider, documentProvider, syntaxNodeProvider,
  setOf(KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION, KtNodeTypes.FUN, KtNodeTypes.PROPERTY, KtNodeTypes.VALUE_PARAMETER),
  setOf(KtTokens.IDENTIFIER),
)
