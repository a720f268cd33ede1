/*
 * Turns a tool and its typed arguments into a tool-call message stamped with the current system
 * time.
 */
package ai.grazie.code.agents.micro.utils

import ai.koog.agents.core.tools.Tool
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.ResponseMetaInfo
import kotlinx.datetime.Clock

/**
 * The caller's id is passed through unchanged, and the tool itself encodes the arguments into the
 * message content.
 */
fun <TArgs : Tool.Args> Tool<TArgs, *>.call(args: TArgs, id: String): Message.Tool.Call =
    Message.Tool.Call(
        id = id,
        tool = name,
        content = encodeArgsToString(args),
        metaInfo = ResponseMetaInfo.create(Clock.System)
    )
