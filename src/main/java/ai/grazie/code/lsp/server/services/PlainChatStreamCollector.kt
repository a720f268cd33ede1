/*
 * Collects a streamed model reply into flags and buffers owned by the caller. Tool-call and
 * function-call chunks both set one flag and add to shared name and content builders, so their
 * pieces join into a single call. Text chunks set their own flag, are appended to resultMessage
 * and are each sent to the client as a chunk tagged with uuidAsString.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.MessageChunkParams
import ai.grazie.code.lsp.server.features.sendMessageChunk
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamMetaData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class PlainChatStreamCollector(
    private val encounteredFunctionCall: Ref.BooleanRef,
    private val functionName: StringBuilder,
    private val functionContent: StringBuilder,
    private val encounteredText: Ref.BooleanRef,
    private val uuidAsString: String,
    private val resultMessage: StringBuilder,
    private val service: CodeEngineChatService
) : FlowCollector<LLMStreamData> {

    override suspend fun emit(value: LLMStreamData) {
        when (value) {
            is LLMStreamToolCall -> {
                encounteredFunctionCall.element = true
                // Only chunks with a non-empty name add to it, so a name split across chunks or
                // given once stays whole.
                if (!value.name.isNullOrEmpty()) {
                    functionName.append(value.name)
                }
                functionContent.append(value.content)
            }

            is LLMStreamFunctionCall -> {
                encounteredFunctionCall.element = true
                if (!value.name.isNullOrEmpty()) {
                    functionName.append(value.name)
                }
                functionContent.append(value.content)
            }

            // Metadata chunks are ignored.
            is LLMStreamMetaData -> {
            }

            is LLMStreamText -> {
                encounteredText.element = true
                val chunkParams = MessageChunkParams(uuidAsString, value.content, false)
                resultMessage.append(value.content)
                // Each text piece is forwarded at once over the service's streaming method, unlike
                // call chunks, which are only buffered.
                sendMessageChunk(service.client, service.streamingMethod, chunkParams)
            }
        }
    }
}
