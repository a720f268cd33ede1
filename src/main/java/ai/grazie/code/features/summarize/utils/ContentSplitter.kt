package ai.grazie.code.features.summarize.utils

import ai.grazie.code.features.summarize.model.SummarizationLLMProfile

/**
 * Splits text into overlapping chunks of at most chunkSize characters for the profile's model.
 */
class ContentSplitter(val llm: SummarizationLLMProfile) {
    fun splitContent(content: String): List<String> {
        if (content.length <= llm.chunkSize) {
            return listOf(content)
        }

        val chunks = mutableListOf<String>()
        var startIndex = 0

        while (startIndex < content.length) {
            // Calculate the end index for this chunk
            val endIndex = minOf(startIndex + llm.chunkSize, content.length)

            // If this is not the last chunk, try to break at a natural boundary
            var chunkEndIndex = endIndex
            // The final chunk ends at the text's end, so only earlier chunks look for a break.
            if (endIndex < content.length) {
                // Look for a natural break point within a reasonable distance from endIndex
                val searchStartIndex = maxOf(endIndex - (llm.chunkSize * 0.15).toInt(), startIndex)

                // First, try to find a paragraph break
                val lastNewlineIndex = content.lastIndexOf("\n\n", endIndex)
                // A break is accepted only within the last 15% of the window, e.g. chunkSize 50000
                // searches from 7500 characters before endIndex.
                if (lastNewlineIndex in searchStartIndex..<endIndex) {
                    chunkEndIndex = lastNewlineIndex + 2 // Include the newlines
                } else {
                    // Then try for a single line break
                    val lastLineBreakIndex = content.lastIndexOf('\n', endIndex)
                    if (lastLineBreakIndex in searchStartIndex..<endIndex) {
                        chunkEndIndex = lastLineBreakIndex + 1 // Include the newline
                    }
                }
            }

            // Extract the chunk
            val chunk = content.substring(startIndex, chunkEndIndex)
            chunks.add(chunk)

            // Move to the next chunk, accounting for overlap
            if (chunkEndIndex >= content.length) {
                // This is the last chunk
                break
            }

            // Calculate the start index for the next chunk with overlap
            val nextStartIndex = chunkEndIndex - llm.chunkOverlap
            // Advancing must make progress: if the overlap would not move past startIndex, the
            // next chunk starts at chunkEndIndex with no overlap, which prevents an endless loop.
            startIndex = if (nextStartIndex > startIndex) nextStartIndex else chunkEndIndex
        }

        return chunks
    }
}
