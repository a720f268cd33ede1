package ai.grazie.code.exec.jvm

/**
 * Collector of error stream of a process.
 */
internal class ErrorStreamCollector(
    private val process: Process,
    private val errorBuffer: StringBuilder
) {
    /**
     * Reads the error stream of the process line by line and appends each line to [errorBuffer].
     */
    fun collect() {
        // Blocks until the process closes its error stream; useLines closes the reader once every
        // line is read.
        process.errorStream.bufferedReader().useLines { lines ->
            lines.forEach(errorBuffer::appendLine)
        }
    }
}
