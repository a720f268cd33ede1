/*
 * Lists a project's files to process and pairs them with a workspace provider that hides every
 * other regular file. Paths come from `git ls-files -z` when a `.git` entry exists and the call
 * succeeds; otherwise they come from a traversal that applies `pathsToIgnore`. Language, size and
 * count filters then run in that order. A byte-level splitter turns Git's NUL-separated output
 * into path strings.
 */
package ai.jetbrains.code.features.repomap.cli

import ai.grazie.code.features.common.completion.context.path.traverseAllProjectFilesFrom
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import java.io.InputStream
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.text.Regex
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

internal suspend fun buildWorkspaceSnapshot(
  projectPath: Path,
  pathsToIgnore: Regex? = null,
  maxFileSize: Long = 100 * 1024L,
  maxFilesProcessed: Int = Int.MAX_VALUE,
  supportedLanguages: LanguageSet = LanguageSet.Any,
): WorkspaceSnapshot {
  val workspaceProvider = JVMWorkspaceProvider(roots = setOf(projectPath), regex = pathsToIgnore)

  // In the Git branch the `pathsToIgnore` regex is not applied, since `workspaceProvider` is used
  // only by the traversal.
  val gitTrackedFiles = getGitTrackedFiles(projectPath)
  val allFiles: Flow<Path> = if (gitTrackedFiles != null) {
    println("Using files provided by Git. Only .gitignore paths are excluded, e.g. .aiexclude, .aiignore, etc are ignored.")
    gitTrackedFiles.asFlow()
      .filter { it.exists() }
      .filter { it.isRegularFile() }
  } else {
    traverseAllProjectFilesFrom(
      roots = listOf(projectPath),
      fileProvider = JVMFileSystemProvider.ReadOnly,
      workspaceProvider = workspaceProvider,
    )
  }

  val languageFiltered = if (supportedLanguages == LanguageSet.Any) {
    allFiles
  } else {
    allFiles.filter { supportedLanguages.supports(it) }
  }

  val sizeFiltered = languageFiltered.filter { it.fileSize() <= maxFileSize }
  // The limit counts only files that passed the language and size filters, because `take` runs
  // last.
  val limited = if (maxFilesProcessed == Int.MAX_VALUE) sizeFiltered else sizeFiltered.take(maxFilesProcessed)

  // Collecting the flow here runs every filter, including the `fileSize` calls on each file.
  val filesToProcess = limited.toList()
  return WorkspaceSnapshot(
    workspaceProviderAcceptingSpecifiedFilesAndAllDirs(projectPath, filesToProcess.toSet()),
    filesToProcess
  )
}

private fun workspaceProviderAcceptingSpecifiedFilesAndAllDirs(
  projectPath: Path,
  files: Set<Path>
): WorkspaceProvider<Path> = object : WorkspaceProvider<Path> {
  private val backing = JVMWorkspaceProvider(roots = setOf(projectPath))

  override suspend fun findWorkspaceRoot(path: Path): Path? = backing.findWorkspaceRoot(path)

  override suspend fun workspaceRoots(): Flow<Path> = backing.workspaceRoots()

  override suspend fun isExcluded(path: Path): Boolean {
    // Directories are never excluded, so a walk can still descend to the listed files. Membership
    // uses `Path` equality, so a file must be spelled exactly as in the list.
    return path.isRegularFile() && path !in files
  }
}

// Returns null when the directory is not a Git repository or the git call fails.
private fun getGitTrackedFiles(repoDir: Path): List<Path>? {
  if (!repoDir.resolve(".git").exists()) {
    return null
  }
  val result = runCatching {
    val process = ProcessBuilder("git", "ls-files", "-z")
      .directory(repoDir.absolute().toFile())
      .start()
    // The whole output is read before `waitFor`, so Git cannot stall on a full pipe.
    val trackedFiles = process.inputStream.use { input ->
      input.chunks()
        .map { it.decodeToString() }
        .filterNot { it.isBlank() }
        .map { repoDir.resolve(it) }
        .toList()
    }
    // A non-zero exit code turns the collected list into null.
    trackedFiles.takeIf { process.waitFor() == 0 }
  }.onFailure {
    println("Failed to get tracked files from Git: ${it.message}")
  }
  // Any exception from starting or reading the process also yields null.
  return result.getOrNull()
}

// Splits the stream into byte chunks separated by 0 bytes.
private fun InputStream.chunks(): Sequence<ByteArray> = sequence {
  // Holds the pieces of a path that spans several reads. For example, reading "ab" and then "c\0d"
  // yields "abc" and keeps "d".
  val chunks = mutableListOf<ByteArray>()
  val buffer = ByteArray(8192)

  var read = read(buffer)
  while (read >= 0) {
    var nextChunk = buffer.copyOf(read)
    // Check if nextChunk contains a 0 byte
    val subIndex = nextChunk.indexOf(0)
    if (subIndex >= 0) {
      // The first piece before a NUL completes any pending pieces.
      val head = nextChunk.copyOfRange(0, subIndex)
      yield(chunks.mergeByteArrays(head))
      chunks.clear()
      nextChunk = nextChunk.copyOfRange(subIndex + 1, nextChunk.size)
      var nextIndex = nextChunk.indexOf(0)
      // Any further NULs in the same read each close a complete path.
      while (nextIndex >= 0) {
        yield(nextChunk.copyOfRange(0, nextIndex))
        nextChunk = nextChunk.copyOfRange(nextIndex + 1, nextChunk.size)
        nextIndex = nextChunk.indexOf(0)
      }
    }
    if (nextChunk.isNotEmpty()) {
      chunks.add(nextChunk)
    }
    read = read(buffer)
  }
  // Flushes the bytes left after the last NUL, which are empty when the stream ends with a NUL.
  yield(chunks.mergeByteArrays(ByteArray(0)))
}

/**
 * Concatenates the list's arrays in order and then appends `suffix`, sizing the result once.
 */
private fun List<ByteArray>.mergeByteArrays(suffix: ByteArray): ByteArray {
  val totalSize = sumOf { it.size } + suffix.size
  val result = ByteArray(totalSize)

  var currentIndex = 0
  // Copy each byte array into the result array
  for (array in this) {
    array.copyInto(result, currentIndex)
    currentIndex += array.size
  }
  suffix.copyInto(result, currentIndex)

  return result
}
