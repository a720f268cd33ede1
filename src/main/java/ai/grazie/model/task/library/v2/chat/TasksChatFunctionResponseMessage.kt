/*
 * Defines a chat message, tagged function_response_message when serialized, that carries a
 * function's name and its string result.
 */
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("function_response_message")
public data class TasksChatFunctionResponseMessage(
    val functionName: String,
    val result: String
) : TasksChatMessage() {
    /**
     * The role is fixed for every instance and cannot be passed in.
     */
    override val role: TasksChatRole = TasksChatRole.FunctionResponse
}
