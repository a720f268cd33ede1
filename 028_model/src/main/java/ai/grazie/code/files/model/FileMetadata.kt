package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

@Serializable
public data class FileMetadata(
    val type: FileType,
    val isHidden: Boolean,
    val content: FileContent,
) {
    @Serializable
    public enum class FileType { File, Directory }

    /** Whether a file holds text; Inapplicable for directories. */
    @Serializable
    public enum class FileContent { Text, Binary, Inapplicable }
}
