/*
 * Defines the wire names that ClientRequester's annotations join, such as "client" plus
 * "callFunction" into "client/callFunction".
 */
@file:JvmName("ClientRequesterKt")

package ai.grazie.code.lsp.server.features

const val CLIENT_PREFIX = "client"
const val CLIENT_GET_CURRENT_CODE = "getCurrentCode"
const val CLIENT_GET_FILE = "getFile"
const val CLIENT_GET_OBJECT = "getObject"
const val CLIENT_CALL_FUNCTION = "callFunction"
const val CLIENT_EXECUTE_COMMAND = "getCommandExecutionPermission"
const val CLIENT_SEND_DIFF = "sendDiff"
