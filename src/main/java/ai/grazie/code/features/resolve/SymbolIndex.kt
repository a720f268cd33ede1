package ai.grazie.code.features.resolve

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.model.WorkspaceProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Maps symbol names to the places that define them in the files of a workspace: [forwardIndex]
 * holds each indexed file's definitions, [invertedIndex] each name's definition positions. Files
 * are walked from a directory down to [maxDepth] levels; files larger than [maxFileSize] bytes,
 * ignored paths and files past the first [maxFilesProcessed] are skipped.
 */
open class SymbolIndex<PathType>(
  private val symbolCollectors: List<SymbolCollector<PathType>>,
  private val fileSystemProviderSelect: FileSystemProvider.Select<PathType>,
  private val fileSystemProviderRead: FileSystemProvider.Read<PathType>,
  private val languageProvider: LanguageProvider<PathType>,
  private val workspaceProvider: WorkspaceProvider<PathType>,
  private val maxFileSize: Long = 10485760L,
  private val maxDepth: Int = 30,
  private val maxFilesProcessed: Int = 30000,
) {
  /**
   * Concurrent maps and copy-on-write lists let find run while files are being indexed. find
   * copies the list it returns.
   */
  protected val forwardIndex = ConcurrentHashMap<PathType, List<SymbolDefinition>>()
  protected val invertedIndex = ConcurrentHashMap<String, MutableList<SourcePosition>>()

  /** The positions of the names of every definition called [name]. */
  fun find(name: String): List<SourcePosition> = invertedIndex[name]?.toList() ?: emptyList()

  /** Indexes every file under [directory] that a collector's language covers. */
  suspend fun build(directory: PathType) {
    // A single counter is shared by every recursion level, so the cap counts indexed files across
    // the whole tree. Skipped files are not counted.
    var processed = 0
    suspend fun walk(path: PathType, depth: Int) {
      // The directory itself is depth 0. With maxDepth 30, entries at depth 30 are still visited
      // and depth 31 is not.
      if (processed >= maxFilesProcessed || depth > maxDepth || workspaceProvider.isIgnored(path)) return
      // Paths with no metadata, such as ones removed meanwhile, are skipped.
      val metadata = fileSystemProviderSelect.metadata(path) ?: return
      when (metadata.type) {
        FileMetadata.FileType.Directory -> for (child in fileSystemProviderSelect.list(path)) walk(child, depth + 1)
        // The size is read only for text files with a collector. The default 10485760 bytes is 10
        // MiB.
        FileMetadata.FileType.File -> if (metadata.content == FileMetadata.FileContent.Text && collectorsFor(path).isNotEmpty() &&
          fileSystemProviderRead.size(path) <= maxFileSize
        ) {
          processed++
          indexFile(path)
        }
      }
    }
    walk(directory, 0)
  }

  /** Adds the definitions in [file] to the index. */
  suspend fun indexFile(file: PathType) {
    val collectors = collectorsFor(file)
    if (collectors.isEmpty()) return
    val text = fileSystemProviderRead.text(file)
    val symbols = collectors.flatMap { it.collectSymbols(file, text) }
    // The file's list is replaced, but its positions in invertedIndex are appended. A file already
    // indexed must go through fileDeleted first, or its positions appear twice.
    forwardIndex[file] = symbols
    for (symbol in symbols) {
      // computeIfAbsent is atomic here, so files sharing a name add to a single list.
      invertedIndex.computeIfAbsent(symbol.name) { CopyOnWriteArrayList() }.add(symbol.position)
    }
  }

  /**
   * Several collectors may share a language. All of them run and their results are concatenated.
   */
  private fun collectorsFor(file: PathType): List<SymbolCollector<PathType>> {
    val language = languageProvider.language(file)
    return symbolCollectors.filter { it.language == language }
  }
}
