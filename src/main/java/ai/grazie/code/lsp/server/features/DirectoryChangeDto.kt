package ai.grazie.code.lsp.server.features

/**
 * changeType: display name of the directory change type
 * pathBeforeURI of the directory in the file system to be notified about
 * pathAfterURI (new path, renaming/move) of the directory in the file system to be notified about
 */
data class DirectoryChangeDto(
    val changeType: String,
    val pathBeforeURI: String?,
    val pathAfterURI: String?,
)
