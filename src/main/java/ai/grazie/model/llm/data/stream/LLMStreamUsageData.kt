/*
 * Holds the token, request and audio-duration counts that a streamed LLM response reports as one
 * metadata item, and lets two such reports be merged into a running total with `+`.
 */
package ai.grazie.model.llm.data.stream

import ai.grazie.utils.multiplatform.SafeJsExport

/**
 * Only the output and input token counts must be given; the other counts default to 0 but may be
 * null, and the service tier defaults to null.
 */
@SafeJsExport
public data class LLMStreamUsageData(
    val outputTokens: Int,
    val inputTokens: Int,
    val cacheReadInputTokens: Int? = 0,
    val cacheWriteInputTokens: Int? = 0,
    val thinkingTokens: Int? = 0,
    val cacheWriteEphemeral5mInputTokens: Int? = 0,
    val cacheWriteEphemeral1hInputTokens: Int? = 0,
    val serverToolWebFetchRequests: Int? = 0,
    val serverToolWebSearchRequests: Int? = 0,
    val serverToolXSearchRequests: Int? = 0,
    val audioDurationSeconds: Int? = 0,
    val serviceTier: String? = null,
) : LLMStreamMetaData() {

    /**
     * Adds each count field by field, treating a null count as 0, so the sum never holds a null
     * count: for example, null cache-read tokens plus 5 gives 5. The service tier is not summed:
     * the left operand's tier wins, and the right one is used only when the left is null, so "a" +
     * "b" keeps "a".
     */
    public operator fun plus(other: LLMStreamUsageData): LLMStreamUsageData {
        return LLMStreamUsageData(
            outputTokens = this.outputTokens + other.outputTokens,
            inputTokens = this.inputTokens + other.inputTokens,
            cacheReadInputTokens = (this.cacheReadInputTokens ?: 0) + (other.cacheReadInputTokens ?: 0),
            cacheWriteInputTokens = (this.cacheWriteInputTokens ?: 0) + (other.cacheWriteInputTokens ?: 0),
            thinkingTokens = (this.thinkingTokens ?: 0) + (other.thinkingTokens ?: 0),
            cacheWriteEphemeral5mInputTokens = (this.cacheWriteEphemeral5mInputTokens ?: 0) + (other.cacheWriteEphemeral5mInputTokens ?: 0),
            cacheWriteEphemeral1hInputTokens = (this.cacheWriteEphemeral1hInputTokens ?: 0) + (other.cacheWriteEphemeral1hInputTokens ?: 0),
            serverToolWebFetchRequests = (this.serverToolWebFetchRequests ?: 0) + (other.serverToolWebFetchRequests ?: 0),
            serverToolWebSearchRequests = (this.serverToolWebSearchRequests ?: 0) + (other.serverToolWebSearchRequests ?: 0),
            serverToolXSearchRequests = (this.serverToolXSearchRequests ?: 0) + (other.serverToolXSearchRequests ?: 0),
            audioDurationSeconds = (this.audioDurationSeconds ?: 0) + (other.audioDurationSeconds ?: 0),
            serviceTier = this.serviceTier ?: other.serviceTier,
        )
    }
}
