/*
 * Wraps each raw search result as a FileSystemEntry resolved through the tool's file system and
 * passes it downstream.
 */
package ai.grazie.code.files.tool.search.glob

import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.koog.agents.core.tools.fail

import kotlinx.coroutines.flow.FlowCollector

class GlobEntryCollector<T>(
    private val downstream: FlowCollector<FileSystemEntry>,
    private val tool: GlobSearchTool<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null from FileSystemEntry.of is not skipped: fail ends the call with a message naming
        // the unresolved path.
        downstream.emit(FileSystemEntry.of(value, tool.fs) ?: fail("Failed to get entry for path: $value"))
    }
}
