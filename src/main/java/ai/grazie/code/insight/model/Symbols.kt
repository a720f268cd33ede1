package ai.grazie.code.insight.model

import ai.grazie.code.files.model.Language

/** A place in a file: the file's path object and a character offset in its text. */
data class SourcePosition(val path: Any?, val offset: Int)

/**
 * A named declaration found in a file: [type] is the symbol type it was collected as, [offset] and
 * [endOffset] span the whole declaration, [nameOffset] is where its name starts.
 */
data class SymbolDefinition(
  val name: String,
  val type: String,
  val path: Any?,
  val offset: Int,
  val endOffset: Int,
  val nameOffset: Int,
) {
  /**
   * Points at the start of the name, not at offset where the declaration starts.
   */
  val position: SourcePosition get() = SourcePosition(path, nameOffset)
}

/** Lists the declarations of files in one language. */
interface SymbolCollector<PathType> {
  val language: Language

  /** Reads the file's current text itself. */
  suspend fun collectSymbols(path: PathType): List<SymbolDefinition>

  /**
   * Works on the given text instead of reading the file, so unsaved text can be collected.
   */
  suspend fun collectSymbols(path: PathType, text: CharSequence): List<SymbolDefinition>
}

/** The folders of a workspace and which paths in them are left out. */
interface WorkspaceProvider<PathType> {
  val roots: Set<PathType>

  /**
   * True means the path is left out of the workspace.
   */
  fun isIgnored(path: PathType): Boolean
}
