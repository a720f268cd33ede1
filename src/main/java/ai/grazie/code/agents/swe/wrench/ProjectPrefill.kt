package ai.grazie.code.agents.swe.wrench

import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.jetbrains.code.agents.micro.prefill.code.isLikelyBuildFile
import ai.jetbrains.code.agents.micro.prefill.code.isReadme
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

/**
 * Prefills an overview of the project at [root]: its listing two levels deep, then the README
 * and build files found at the top.
 */
suspend fun <Path> PrefillDSL.project(
    root: Path,
    list: ListFolderTool<Path>,
    read: ReadFilesTool<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
) {
    // If the listing yields no result, nothing else is prefilled.
    val listed = execute(list, ListFolderTool.Args(fs.toAbsolutePathString(root), 2)) ?: return
    listed.root.visit(1) {
        // Each matching file gets its own read call, so each becomes a separate call and result
        // pair.
        if (it is FileSystemEntry.File && (it.isReadme() || it.isLikelyBuildFile())) {
            // The read result is not inspected; it only has to land in the prefilled messages.
            execute(read, ReadFilesTool.Args(it.path))
        }
    }
}
