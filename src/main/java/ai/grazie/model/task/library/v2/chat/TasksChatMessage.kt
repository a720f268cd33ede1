package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who wrote a chat message. */
@Serializable
enum class TasksChatRole { User, Assistant, FunctionCall, FunctionResponse, Task, TaskCall }

/** A message of a stored chat; serialized polymorphically by its serial name. */
@Serializable
sealed class TasksChatMessage {
    /**
     * Each subclass sets its role to one constant matching its class.
     */
    abstract val role: TasksChatRole
}

/**
 * A message the user wrote, stored under the serial name "user_message"; renaming it would stop
 * earlier serialized chats from being read.
 */
@Serializable
@SerialName("user_message")
data class TasksChatUserMessage(val content: String) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.User
}

/**
 * The assistant's text reply; its serial name "assistant_message" must stay the same to read
 * earlier serialized chats.
 */
@Serializable
@SerialName("assistant_message")
data class TasksChatAssistantMessage(val content: String) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.Assistant
}

/** The assistant calling [functionName] with the JSON arguments [content]. */
@Serializable
@SerialName("function_call_message")
data class TasksChatFunctionCallMessage(val functionName: String, val content: String) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.FunctionCall
}

/** A task result kept in the chat; it is not sent to the LLM. */
@Serializable
@SerialName("task_message")
data class TasksChatTaskMessage(val content: String) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.Task
}

/** A task call kept in the chat; it is not sent to the LLM. */
@Serializable
@SerialName("task_call_message")
data class TasksChatTaskCallMessage(val taskId: String, val content: String) : TasksChatMessage() {
    override val role: TasksChatRole = TasksChatRole.TaskCall
}
