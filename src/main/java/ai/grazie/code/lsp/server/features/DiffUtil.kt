/*
 * Turns a session diff into the JSON-friendly request payload for "client/sendDiff". Ids become
 * strings, and each affected file or directory becomes a DTO whose paths are URI strings.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext

import java.nio.file.Path
import java.util.UUID

fun SessionDiffContext.toSendDiffRequestParams(agentId: UUID): SendDiffRequestParams {
    val codeChatSessionId = this.chatId.toString()
    // Shadows the UUID parameter with its string form, so later lines use the string.
    val agentId = agentId.toString()
    val fileDto = this.affectedFiles.map {
        FileChangeDto(
            pathBeforeURI = it.pathBefore.toStringURI(),
            pathAfterURI = it.pathAfter.toStringURI(),
            contentBefore = it.contentBefore,
            contentAfter = it.contentAfter
        )
    }
    val directoryDto = this.affectedDirectories.map {
        DirectoryChangeDto(
            changeType = it.changeType.display,
            pathBeforeURI = it.pathBefore.toStringURI(),
            pathAfterURI = it.pathAfter.toStringURI(),
        )
    }
    return SendDiffRequestParams(
        chatUUID = codeChatSessionId,
        agentUUID = agentId,
        affectedFiles = fileDto,
        affectedDirectories = directoryDto
    )
}

private fun Path?.toStringURI(): String? = this?.toUri()?.toString()
