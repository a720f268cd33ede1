/*
 * Serializable holder for a repository's optional readme, file listing entries and manifest files,
 * each manifest kept as a path and content pair.
 */
package ai.grazie.code.indexing.model.profile

import kotlinx.serialization.Serializable

@Serializable
data class RepositoryProfileInputs(
    val readme: String? = null,
    val fileListing: List<String> = emptyList(),
    val manifests: List<ManifestFile> = emptyList(),
) {
    @Serializable
    data class ManifestFile(val path: String, val content: String)

    /**
     * A readme that is null or only whitespace counts as absent, so an instance holding just such
     * a readme still reports empty.
     */
    fun isEmpty(): Boolean =
        (readme.isNullOrBlank()) && fileListing.isEmpty() && manifests.isEmpty()
}
