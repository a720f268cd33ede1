package ai.grazie.code.exec.model

/**
 * Facts about the terminal commands run in: its shell, current directory and the user's home.
 */
public interface TerminalMetadataProvider<Path> {
    /**
     * Nullable, so callers must handle a terminal with no known shell.
     */
    public fun shell(): String?
    public fun current(): Path
    public fun userhome(): Path
}
