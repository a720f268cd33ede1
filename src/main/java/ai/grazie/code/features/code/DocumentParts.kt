/*
 * Holds document text split around a selection: before, inside, after.
 */
package ai.grazie.code.features.code

public data class DocumentParts(
    val prefix: String,
    val selection: String,
    val suffix: String,
)
