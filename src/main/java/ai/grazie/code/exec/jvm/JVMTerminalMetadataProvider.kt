package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.TerminalMetadataProvider
import java.nio.file.Path

/**
 * Metadata provider for [TerminalExecutionProvider] based on
 * JVM System properties.
 */
public object JVMTerminalMetadataProvider: TerminalMetadataProvider<Path> {
    /**
     * Delegates to `SHELL` environment variable.
     */
    override fun shell(): String? = System.getenv("SHELL")

    /**
     * Delegates to `Path.of(System.getProperty("user.dir"))`
     */
    override fun current(): Path = Path.of(System.getProperty("user.dir"))

    /**
     * Delegates to `System.getProperty("user.name")`
     */
    fun user(): String = System.getProperty("user.name")

    /**
     * Delegates to `Path.of(System.getProperty("user.home"))`
     */
    override fun userhome(): Path = Path.of(System.getProperty("user.home"))
}
