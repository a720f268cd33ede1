package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.GitDiffProvider
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs `git diff HEAD` in the work tree (staged and unstaged changes against the last commit). */
public object JVMGitDiffProvider : GitDiffProvider<Path, String> {
    /**
     * Blocking process I/O runs on the IO dispatcher, not on the caller's thread.
     */
    override suspend fun diff(repository: Path): String = withContext(Dispatchers.IO) {
        // Stderr is kept separate so it never mixes into the returned diff text.
        val process = ProcessBuilder("git", "diff", "HEAD").directory(repository.toFile()).redirectErrorStream(false).start()
        val output = process.inputStream.bufferedReader().readText()
        val error = process.errorStream.bufferedReader().readText()
        // A non-zero exit throws IllegalStateException with git's trimmed stderr. No changes gives
        // an empty string.
        check(process.waitFor() == 0) { "git diff failed in $repository: ${error.trim()}" }
        output
    }
}
