/*
 * Supplies the segment and request names that the ChatHandler annotations combine into JSON-RPC
 * method names.
 */
@file:JvmName("ChatHandlerKt")

package ai.grazie.code.lsp.server.features

const val CHAT_PREFIX = "chat"
const val CHAT_SEND_MESSAGE = "sendMessage"
const val CHAT_SET_SYSTEM_PROMPT = "setSystemPrompt"
const val CHAT_GET_HISTORY = "getHistory"
const val CHAT_DELETE = "delete"
const val CHAT_GET_ALL_IDS_AND_NAMES = "getAllIdsAndNames"
const val CHAT_RENAME = "rename"
const val CHAT_DUPLICATE = "duplicate"
const val CHAT_MODES = "modes"
const val CHAT_ALL = "all"
const val CHAT_SET_OPTION = "setOption"
