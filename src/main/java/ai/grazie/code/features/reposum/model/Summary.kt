/*
 * Sealed base for file and folder summaries, letting tree nodes be matched exhaustively.
 */
package ai.grazie.code.features.reposum.model

sealed interface Summary {
    val summary: String
    val path: String
}
