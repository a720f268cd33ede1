package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.text
import ai.grazie.model.jet.ContextItem

/** Collects what a completion at an offset of a file is shown besides the file itself. */
fun interface LegacyContextCollectionStrategy<Path> {
    /**
     * Returns an empty list when there is nothing to add. An implementation may ignore the offset,
     * as the directory strategy does.
     */
    suspend fun collect(path: Path, offset: Int): List<ContextItem>
}

suspend fun <Path> LegacyContextCollectionStrategy<Path>.contexts(path: Path, offset: Int): List<ContextItem> = collect(path, offset)

/**
 * At most 5 files are sent, and each is cut to its first 4,000 characters. For example, a
 * 10,000-character file contributes only characters 0 to 3999.
 */
private const val MAX_ITEMS = 5
private const val MAX_CHARS = 4_000

/**
 * The other files of the completed file's language in its folder, in name order, at most
 * [MAX_ITEMS] of them and each cut to [MAX_CHARS] characters.
 */
fun <Path> legacyDirectoryStrategy(
    fs: FileSystemProvider.ReadOnly<Path>,
    languageProvider: LanguageProvider<Path>,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategy { path, _ ->
    val folder = fs.parent(path) ?: return@LegacyContextCollectionStrategy emptyList()
    // A file is kept only when its language compares equal to this one.
    val language = languageProvider.language(path)
    // The file itself is excluded. Sorting by path string makes the chosen five the same whatever
    // order the listing comes in. Each item is named relative to the folder, or by its bare name
    // when that fails.
    fs.list(folder)
        .filter { it != path && fs.isFile(it) && languageProvider.language(it) == language }
        .sortedBy { fs.toPathString(it) }
        .take(MAX_ITEMS)
        .map { ContextItem("file", fs.relativize(folder, it) ?: fs.name(it), fs.text(it).take(MAX_CHARS)) }
}
