/*
 * Sends the server's own `client/` requests to the connected LSP client and turns each untyped
 * JSON answer into its result class. connect must run first; until then every request returns a
 * future that has already failed with IllegalStateException. Each typed method only picks a method
 * name, which is joined under CLIENT_PREFIX, and a result class, then goes through the one shared
 * request path.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CLIENT_CALL_FUNCTION
import ai.grazie.code.lsp.server.features.CLIENT_EXECUTE_COMMAND
import ai.grazie.code.lsp.server.features.CLIENT_GET_CURRENT_CODE
import ai.grazie.code.lsp.server.features.CLIENT_GET_FILE
import ai.grazie.code.lsp.server.features.CLIENT_GET_OBJECT
import ai.grazie.code.lsp.server.features.CLIENT_PREFIX
import ai.grazie.code.lsp.server.features.CLIENT_SEND_DIFF
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestParams
import ai.grazie.code.lsp.server.features.CommandExecutionPermissionRequestResult
import ai.grazie.code.lsp.server.features.CurrentCodeRequestParams
import ai.grazie.code.lsp.server.features.CurrentCodeRequestResult
import ai.grazie.code.lsp.server.features.CustomCallRequestParams
import ai.grazie.code.lsp.server.features.CustomCallRequestResult
import ai.grazie.code.lsp.server.features.FileRequestParams
import ai.grazie.code.lsp.server.features.FileRequestResult
import ai.grazie.code.lsp.server.features.ObjectRequestParams
import ai.grazie.code.lsp.server.features.ObjectRequestResult
import ai.grazie.code.lsp.server.features.SendDiffRequestParams
import ai.grazie.code.lsp.server.features.SendDiffRequestResult
import com.google.gson.Gson
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.Endpoint

/**
 * Sends the `client/` requests to the connected client. The answers arrive as plain JSON (the
 * launcher knows only the standard client methods) and are read into the result types here.
 */
class CodeEngineClientService : ClientRequester {
    /**
     * Set by connect and read on every request, so a later connect sends the requests that follow
     * to the new endpoint.
     */
    private var endpoint: Endpoint? = null
    private val gson = Gson()

    fun connect(endpoint: Endpoint) {
        this.endpoint = endpoint
    }

    /**
     * The endpoint returns a generic JSON structure. Converting it to a tree and back through Gson
     * turns it into resultType where a plain cast could not.
     */
    private fun <R> request(method: String, params: Any, resultType: Class<R>): CompletableFuture<R> {
        // A missing client fails the future instead of throwing, so callers handle it like any
        // other failed request.
        val endpoint = endpoint ?: return CompletableFuture.failedFuture(IllegalStateException("No client is connected"))
        // The full method name is the prefix, a slash, then the method. A Gson conversion error is
        // thrown inside thenApply, so it fails the returned future.
        return endpoint.request("$CLIENT_PREFIX/$method", params).thenApply { gson.fromJson(gson.toJsonTree(it), resultType) }
    }

    override fun getCurrentCode(params: CurrentCodeRequestParams): CompletableFuture<CurrentCodeRequestResult> =
        request(CLIENT_GET_CURRENT_CODE, params, CurrentCodeRequestResult::class.java)

    override fun getFile(params: FileRequestParams): CompletableFuture<FileRequestResult> =
        request(CLIENT_GET_FILE, params, FileRequestResult::class.java)

    override fun getObject(params: ObjectRequestParams): CompletableFuture<ObjectRequestResult> =
        request(CLIENT_GET_OBJECT, params, ObjectRequestResult::class.java)

    override fun callCustomFunction(params: CustomCallRequestParams): CompletableFuture<CustomCallRequestResult> =
        request(CLIENT_CALL_FUNCTION, params, CustomCallRequestResult::class.java)

    /**
     * Asks the client whether a command may be run; the request is sent under
     * CLIENT_EXECUTE_COMMAND.
     */
    override fun getCommandExecutionPermission(params: CommandExecutionPermissionRequestParams): CompletableFuture<CommandExecutionPermissionRequestResult> =
        request(CLIENT_EXECUTE_COMMAND, params, CommandExecutionPermissionRequestResult::class.java)

    /**
     * requestSessionDiff uses this to hand an agent session's diff to the client.
     */
    override fun sendDiffSessionResult(params: SendDiffRequestParams): CompletableFuture<SendDiffRequestResult> =
        request(CLIENT_SEND_DIFF, params, SendDiffRequestResult::class.java)
}
