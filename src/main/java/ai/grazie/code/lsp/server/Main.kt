/*
 * Runs the language server over stdin and stdout with lsp4j and custom Gson settings. It then ends
 * the process once the connection closes or the server signals exit.
 */
package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.serialization.configure
import ai.grazie.code.lsp.server.server.LanguageServer
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

fun main() {
    val server = LanguageServer()
    val launcher: Launcher<LanguageClient> = LSPLauncher.Builder<LanguageClient>()
        .setLocalService(server).setRemoteInterface(LanguageClient::class.java)
        .setInput(System.`in`).setOutput(System.out)
        .configureGson { it.configure() }
        .create()
    val client: LanguageClient = launcher.remoteProxy
    // Hands the client proxy to the server before listening starts, so request handlers can
    // already reach the client.
    server.connect(client)
    // Blocks until the connection is closed or the client sends exit; the exit code tells whether
    // shutdown came first.
    CompletableFuture.anyOf(CompletableFuture.runAsync { launcher.startListening().get() }, server.exited).get()
    // getNow(false) gives false when exited never completed, meaning the stream closed first, so
    // the status is 1.
    exitProcess(if (server.exited.getNow(false)) 0 else 1)
}
