package ai.grazie.code.lsp.server.features

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.eclipse.lsp4j.Range

/** Wire types of the `client/` requests the server sends (see [ClientRequester]). */
data class CurrentCodeRequestParams(val uuid: String)

data class CurrentCodeRequestResult(val content: String)

data class FileRequestParams(val uuid: String, val filename: String, val uri: String?)

/** An empty [uri] means the client did not find the file. */
data class FileRequestResult(val content: String, val uri: String)

data class ObjectRequestParams(val uuid: String, val entityName: String, val entityType: String)

/** Where the client found an object: its file and the range of its text. */
data class ObjectLocation(val uri: String, val range: Range)

data class ObjectRequestResult(val objects: List<ObjectLocation>)

/**
 * [params] travels as a single JSON string, so any structure inside it is encoded by the sender
 * and decoded by the client.
 */
data class CustomCallRequestParams(val uuid: String, val function: String, val params: String)

data class CustomCallRequestResult(val content: String)

/** The arguments of the `get_file` LLM function: a file named by its URI or by (part of) its name. */
sealed class FileRequest {
    /**
     * Exactly one of the two forms is sent, which lets the client look a file up either by its URI
     * or by its name.
     */
    data class WithUri(val uri: String) : FileRequest()
    data class WithFilename(val filename: String) : FileRequest()
}

/**
 * One shared instance is enough, since a built Gson can be used from several threads.
 */
object FileRequestUtil {
    /** Reads and writes [FileRequest] and its variants through [FileRequestSerializer]. */
    val gson: Gson = GsonBuilder().registerTypeHierarchyAdapter(FileRequest::class.java, FileRequestSerializer()).create()
}
