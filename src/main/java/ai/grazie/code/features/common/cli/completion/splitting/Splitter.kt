package ai.grazie.code.features.common.cli.completion.splitting

import java.nio.file.Path

/**
 * A splitter splits a text file into points for autocompletion.
 */
interface Splitter {

    /**
     * Given a file and a configuration, it will return zero or more samples.
     */
    fun splitFile(
        file: Path,
        configuration: SplittingConfiguration.File
    ): List<Split>

    /**
     * Splits the selected files of the input directory; files that fail to split are reported and skipped.
     */
    fun splitDirectory(
        configuration: SplittingConfiguration
    ): Sequence<Split> {
        // The configuration is printed as soon as this is called, before any file is split.
        println(
            """
                Splitting with the following configuration:
                $configuration
            """.trimIndent()
        )

        // Files are selected eagerly, but splitting is lazy: each file is split only when the
        // returned sequence is iterated, so failures are printed at that time.
        return selectFilesForSplitting(configuration).flatMapIterable { file ->
            runCatching {
                // A file that throws yields no splits instead of ending the whole sequence.
                splitFile(file, configuration.fileConfiguration)
            }.onFailure { throwable ->
                System.err.println("Failed to split file $file: $throwable")
            }.getOrElse { emptyList() }
        }
    }
}
