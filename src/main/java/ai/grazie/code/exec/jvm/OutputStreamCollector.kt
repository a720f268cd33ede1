package ai.grazie.code.exec.jvm

/**
 * Collector of output stream of a process.
 */
internal class OutputStreamCollector(
    private val process: Process,
    private val outputBuffer: StringBuilder
) {
    /**
     * Reads the output stream of the process line by line and appends each line to [outputBuffer].
     */
    fun collect() {
        // Blocks until the process closes its standard output; useLines closes the reader once
        // every line is read.
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach(outputBuffer::appendLine)
        }
    }
}
