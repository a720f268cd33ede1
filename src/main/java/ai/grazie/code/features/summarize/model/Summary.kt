/*
 * Sealed summary type; every implementation exposes its summary text.
 */
package ai.grazie.code.features.summarize.model

sealed interface Summary {
    val summary: String
}
