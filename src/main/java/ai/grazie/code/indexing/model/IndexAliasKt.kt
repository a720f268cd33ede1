/*
 * Maps each alias object to its IndexScope constant. Any other alias throws IllegalStateException
 * through error, with the alias id in the message.
 */
@file:JvmName("IndexAliasKt")

package ai.grazie.code.indexing.model

public fun IndexAlias.toIndexScope(): IndexScope =
    when (this) {
        ProductionIndices.CodeBlocks -> IndexScope.CODE_BLOCKS
        ExperimentalIndices.CodeBlocksHybrid -> IndexScope.CODE_BLOCKS_HYBRID
        ProductionIndices.Files -> IndexScope.FILENAMES
        ProductionIndices.Symbols -> IndexScope.SYMBOL_NAMES
        else -> error("Index ${this.id} is not supported in indexing client")
    }
