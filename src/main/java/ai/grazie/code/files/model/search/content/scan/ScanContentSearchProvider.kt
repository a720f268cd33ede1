/*
 * Walks a read-only file system depth-first from a starting path and runs a caller-supplied query
 * over the full text of each file that passes the filter. It emits one match for each file with at
 * least one range. The returned flow is cold: traversal, reads and queries happen only while it is
 * collected, and children are drained in listing order. Read, query and listing failures are
 * logged and skipped, while cancellation is rethrown.
 */
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile
import ai.grazie.code.files.model.text
import ai.grazie.code.files.model.search.content.ContentSearchProvider

import io.github.oshai.kotlinlogging.KotlinLogging

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The simplest approach of [ContentSearchProvider] that traverses files,
 * reads their full contents and utilizes query logic directly.
 */
public class ScanContentSearchProvider<Path>(
    private val select: FileSystemProvider.ReadOnly<Path>,
    private val filter: TraversalFilter<Path> = TraversalFilter.Any(),
) : ContentSearchProvider.Scan<Path> {

    /**
     * Both the caller's filter and the constructor filter apply at every level of the walk.
     */
    override suspend fun search(
        query: suspend (String) -> List<DocumentProvider.DocumentRange>,
        path: Path,
        filter: TraversalFilter<Path>
    ): Flow<ContentSearchProvider.ContentMatch<Path>> =
        searchRecursively(path, query, filter.and(this.filter))

    private fun searchRecursively(
        current: Path,
        query: suspend ((String) -> List<DocumentProvider.DocumentRange>),
        filter: TraversalFilter<Path>
    ): Flow<ContentSearchProvider.ContentMatch<Path>> = flow {
        // Hiding a directory prunes its whole subtree, since nothing below it is listed.
        if (filter.hide(current, select)) return@flow
        when {
            // Files are tested first, and paths that are neither file nor directory fall through
            // the when and yield nothing.
            select.isFile(current) -> {
                // Read and query failures only skip this file; the rest of the traversal
                // continues. A failure of the collector is not caught here.
                val matched = try {
                    val content = select.text(current)
                    query(content)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general catch, because it is itself an
                    // Exception and would otherwise be logged and swallowed.
                    throw e
                } catch (e: Exception) {
                    logger.warn(e) { "Failed to read file $current: ${e.message}" }
                    return@flow
                }
                // Files without ranges are left out, so every emitted match carries at least one
                // range.
                if (matched.isEmpty()) return@flow

                emit(ContentSearchProvider.ContentMatch(current, matched))
            }
            select.isDirectory(current) -> {
                val children = try {
                    select.list(current)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.warn(e) { "Failed to list directory $current: ${e.message}" }
                    // An unlistable directory counts as empty, so its siblings are still searched.
                    emptyList()
                }

                for (childPath in children) {
                    // Each child's flow is fully collected before the next child starts, which
                    // keeps the output in depth-first order.
                    emitAll(searchRecursively(childPath, query, filter))
                }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
