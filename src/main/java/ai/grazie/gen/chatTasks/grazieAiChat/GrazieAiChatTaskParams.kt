/*
 * Serializable chat task parameters: a TasksChat history plus function name strings, stored under
 * the keys history and functions.
 */
package ai.grazie.gen.chatTasks.grazieAiChat

import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@TaskJsExport
@Serializable
data class GrazieAiChatTaskParams(
  @SerialName("history")
  val history: TasksChat,
  @SerialName("functions")
  val functions: List<String>
)
