package ai.grazie.code.files.model.search.content

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.coroutines.flow.Flow

/** Searches the text of files under a path; every match lists the ranges found in one file. */
public interface ContentSearchProvider<Query, Path> {
    /**
     * filter decides which paths are visited; query is applied to each visited file's text.
     */
    public suspend fun search(query: Query, path: Path, filter: TraversalFilter<Path>): Flow<ContentMatch<Path>>

    /**
     * Ranges are document positions, not character offsets.
     */
    public data class ContentMatch<Path>(val file: Path, val matches: List<DocumentProvider.DocumentRange>)

    /** Finds a plain string. */
    public interface Plain<Path> : ContentSearchProvider<String, Path>

    /**
     * The query type is written as kotlin.text.Regex because this interface is itself named Regex.
     */
    public interface Regex<Path> : ContentSearchProvider<kotlin.text.Regex, Path>

    /** Runs a function over each file's text that returns the ranges it matched. */
    public interface Scan<Path> : ContentSearchProvider<suspend (String) -> List<DocumentProvider.DocumentRange>, Path>
}
