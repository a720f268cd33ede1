package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.model.WorkspaceProvider

/**
 * An in-memory index of SymbolDefinitions that maps symbol names to their locations on code files.
 * This index allows to quickly lookup available definitions of symbols by their names.
 *
 * This index can be mutated with new files as they are being added, or updated to include new
 * definitions.
 *
 * @property symbolCollectors: the symbol collectors to run over project files
 */
open class MutableSymbolIndex<PathType>(
  symbolCollectors: List<SymbolCollector<PathType>>,
  private val fileSystemProviderSelect: FileSystemProvider.Select<PathType>,
  fileSystemProviderRead: FileSystemProvider.Read<PathType>,
  languageProvider: LanguageProvider<PathType>,
  workspaceProvider: WorkspaceProvider<PathType>,
  maxFileSize: Long = 10485760L,
  maxDepth: Int = 30,
  maxFilesProcessed: Int = 30000,
) : SymbolIndex<PathType>(
  symbolCollectors,
  fileSystemProviderSelect,
  fileSystemProviderRead,
  languageProvider,
  workspaceProvider,
  maxFileSize,
  maxDepth,
  maxFilesProcessed,
) {
  /**
   * Drops every definition of the file from both maps; a file not yet indexed is a no-op, since
   * remove returns null and no names are touched.
   */
  fun fileDeleted(file: PathType) {
    // Remove the file's existing references in the index by removing all
    // symbols belonging to the file from the inverted index
    val affectedNames = (forwardIndex.remove(file) ?: emptyList<SymbolDefinition>()).map { symbol -> symbol.name }
    for (symbolName in affectedNames) {
      invertedIndex[symbolName]?.removeIf { definition: SourcePosition -> definition.path == file }
    }
  }

  /**
   * Deleting before re-indexing keeps definitions from the old contents from lingering beside the
   * new ones in the inverted index.
   */
  suspend fun fileUpdated(file: PathType) {
    fileDeleted(file)
    indexFile(file)
  }

  suspend fun rebuildDirectory(directory: PathType) {
    // Remove all files in the directory from the index
    for (file in forwardIndex.keys().asIterator()) {
      if (directory.contains(file, fileSystemProviderSelect)) {
        fileDeleted(file)
      }
    }
    // Rebuilds after clearing, so definitions of files removed from disk do not survive.
    build(directory)
  }
}
