/*
 * Builds the error text naming the matched file; token search passes it to validateNotNull when
 * metadata is missing.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.ContentSearchProvider

internal class TokensMetadataMessage(
    private val document: ContentSearchProvider.ContentMatch<*>,
) : () -> String {
    override fun invoke(): String {
        return "Failed to get metadata for path: ${document.file}"
    }
}
