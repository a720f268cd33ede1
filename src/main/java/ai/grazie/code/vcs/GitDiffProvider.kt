package ai.grazie.code.vcs

/** The uncommitted changes of a repository as a diff. */
public interface GitDiffProvider<Path, Diff> {
    /**
     * The caller picks the path and diff types through the implementation.
     */
    public suspend fun diff(repository: Path): Diff
}
