package ai.grazie.code.lsp.server

import ai.grazie.code.lsp.server.serialization.configure
import ai.grazie.code.lsp.server.server.LanguageServer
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
    // The client proxy must be connected before listening starts, so the server can reach the
    // client once requests arrive.
    server.connect(client)
    launcher.startListening().get() // Blocks until the connection is closed
}
