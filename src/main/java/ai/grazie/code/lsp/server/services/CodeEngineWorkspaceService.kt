package ai.grazie.code.lsp.server.services

import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.services.WorkspaceService

/** The workspace folders of the session (in the client's order) and the changes of its files. */
object CodeEngineWorkspaceService : WorkspaceService {
    private val folders = LinkedHashSet<Path>()

    /**
     * A listener may be added during a dispatch, because each dispatch iterates a snapshot.
     */
    private val fileEventListeners = CopyOnWriteArrayList<(FileEvent) -> Unit>()

    /**
     * A copy taken under the lock, so callers can iterate it without holding the lock.
     */
    val workspaceFoldersAsSetFiles: Set<Path>
        get() = synchronized(folders) { LinkedHashSet(folders) }

    /**
     * Replaces the whole set; an empty list clears it, and a malformed uri throws after the clear
     * with only the earlier folders added.
     */
    fun setWorkspaceFolders(workspaceFolders: List<WorkspaceFolder>) = synchronized(folders) {
        folders.clear()
        workspaceFolders.mapTo(folders) { it.toPath() }
    }

    /** [listener] gets every created, changed or deleted file the client reports. */
    fun onFileEvent(listener: (FileEvent) -> Unit) {
        fileEventListeners += listener
    }

    /** The server reads no settings from the client. */
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) = Unit

    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
        params.changes.forEach { event -> fileEventListeners.forEach { it(event) } }
    }

    private fun WorkspaceFolder.toPath(): Path = Path.of(URI.create(uri))
}
