/*
 * Declares JSON-RPC requests through LSP4J annotations, each returning a future that completes
 * when the other side answers. The segment prefix is joined with each request name, so getFile
 * travels as "client/getFile". Method names need not match wire names: sendDiffSessionResult is
 * sent as "client/sendDiff".
 */
package ai.grazie.code.lsp.server.features

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.jsonrpc.services.JsonSegment

@JsonSegment(CLIENT_PREFIX)
interface ClientRequester {
    @JsonRequest(CLIENT_GET_CURRENT_CODE)
    fun getCurrentCode(
        params: CurrentCodeRequestParams
    ): CompletableFuture<CurrentCodeRequestResult>

    @JsonRequest(CLIENT_GET_FILE)
    fun getFile(params: FileRequestParams): CompletableFuture<FileRequestResult>

    @JsonRequest(CLIENT_GET_OBJECT)
    fun getObject(params: ObjectRequestParams): CompletableFuture<ObjectRequestResult>

    @JsonRequest(CLIENT_CALL_FUNCTION)
    fun callCustomFunction(params: CustomCallRequestParams): CompletableFuture<CustomCallRequestResult>

    /**
     * The wire name is the constant "getCommandExecutionPermission", even though the constant's
     * own name says execute.
     */
    @JsonRequest(CLIENT_EXECUTE_COMMAND)
    fun getCommandExecutionPermission(params: CommandExecutionPermissionRequestParams): CompletableFuture<CommandExecutionPermissionRequestResult>

    /**
     * Typically fed by SessionDiffContext.toSendDiffRequestParams, which builds these params.
     */
    @JsonRequest(CLIENT_SEND_DIFF)
    fun sendDiffSessionResult(params: SendDiffRequestParams): CompletableFuture<SendDiffRequestResult>
}
