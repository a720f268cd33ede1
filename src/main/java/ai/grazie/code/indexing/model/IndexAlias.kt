/*
 * Defines the sealed alias type for indices, which is serialized through IndexAliasSerializer. Its
 * companion maps ids back to alias objects and holds the logger that the serializer uses for
 * unrecognised input.
 */
package ai.grazie.code.indexing.model

import ai.grazie.utils.multiplatform.SafeJsExport
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.Serializable

/**
 * Alias of an index.
 */
@Serializable(with = IndexAliasSerializer::class)
@SafeJsExport
sealed interface IndexAlias {
    /**
     * Unique id of the index.
     */
    val id: String

    /**
     * Defaults to the id unless an implementation overrides it.
     */
    @SafeJsExport
    @Suppress("MemberVisibilityCanBePrivate")
    val description: String
        get() = id

    companion object {
        /**
         * A new list is built on each access. It holds three production ids, while fromId also
         * accepts the hybrid experimental id.
         */
        val knownIds: List<String> get() = listOf(
            ProductionIndices.CodeBlocks.id,
            ProductionIndices.Symbols.id,
            ProductionIndices.Files.id,
        )

        /**
         * Matching is exact and case-sensitive; unknown ids give null.
         */
        fun fromId(id: String): IndexAlias? = when (id) {
            ProductionIndices.CodeBlocks.id -> ProductionIndices.CodeBlocks
            ExperimentalIndices.CodeBlocksHybrid.id -> ExperimentalIndices.CodeBlocksHybrid
            ProductionIndices.Symbols.id -> ProductionIndices.Symbols
            ProductionIndices.Files.id -> ProductionIndices.Files
            else -> null
        }

        val logger: KLogger = KotlinLogging.logger("ai.grazie.code.indexing.model.IndexAlias")
    }
}
