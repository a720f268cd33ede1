package ai.grazie.code.files.model

public data class FileMetadata(
    val type: FileType,
    val isHidden: Boolean,
    val content: FileContent,
) {
    /**
     * Only two kinds exist, so anything metadata returns is either a file or a directory.
     */
    public enum class FileType { File, Directory }

    /** Whether a file holds text; Inapplicable for directories. */
    public enum class FileContent { Text, Binary, Inapplicable }
}
