package ai.grazie.code.lsp.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stub.gateway.TestGateway

/** The built server started as a program, spoken to over its stdin and stdout. */
class ServerProcessTest {
    private fun OutputStream.send(json: String) {
        val body = json.toByteArray()
        // The length counts the body's UTF-8 bytes, not its chars, so a non-ASCII body is still
        // framed correctly; header and body go out in one write.
        write("Content-Length: ${body.size}\r\n\r\n".toByteArray() + body)
        flush()
    }

    private fun InputStream.receive(): JsonObject {
        val header = StringBuilder()
        // Reads one byte at a time so that nothing past the header is consumed; a negative read
        // means the stream ended before a full header arrived.
        while (!header.endsWith("\r\n\r\n")) {
            val c = read()
            check(c >= 0) { "The server closed its output" }
            header.append(c.toChar())
        }
        // Other header lines are ignored, and a header without Content-Length fails here on the
        // !!.
        val length = Regex("Content-Length: (\\d+)").find(header)!!.groupValues[1].toInt()
        return JsonParser.parseString(String(readNBytes(length))).asJsonObject
    }

    @Test
    fun `the server answers initialize on stdout and ends on exit`(@TempDir folder: Path) {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val log = folder.resolve("server.log").toFile()
        // The child JVM uses the same java binary and class path as the test, so it runs the
        // classes just built; its stderr goes to the log file, which the assertions print when
        // they fail.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ai.grazie.code.lsp.server.MainKt")
            .redirectError(log)
            .apply {
                environment()["GRAZIE_GATEWAY_URL"] = TestGateway.url
                environment()["GRAZIE_GATEWAY_TOKEN"] = TestGateway.TOKEN
            }
            .start()
        try {
            val input = process.outputStream
            val output = process.inputStream
            input.send("""{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"capabilities":{},"workspaceFolders":[{"uri":"${folder.toUri()}","name":"p"}]}}""")
            val answer = output.receive()
            assertEquals(1, answer["id"].asInt, log.readText())
            val capabilities = answer["result"].asJsonObject["capabilities"].asJsonObject
            // 2 is the LSP text document sync kind for incremental changes.
            assertEquals(2, capabilities["textDocumentSync"].asInt)
            assertTrue(capabilities["experimental"].asJsonObject["chatService"].asBoolean)

            input.send("""{"jsonrpc":"2.0","id":2,"method":"shutdown"}""")
            assertEquals(2, output.receive()["id"].asInt)
            input.send("""{"jsonrpc":"2.0","method":"exit"}""")
            assertTrue(process.waitFor(20, TimeUnit.SECONDS), log.readText())
            assertEquals(0, process.exitValue())
        } finally {
            // Runs after a normal exit too, so a hanging server or a failed assertion does not
            // leave the process running.
            process.destroyForcibly()
        }
    }
}
