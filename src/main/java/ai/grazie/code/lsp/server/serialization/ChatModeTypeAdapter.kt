/*
 * Gson adapters write an enum constant as its name and read it back ignoring letter case, for chat
 * modes and chat roles. A JSON null becomes a Kotlin null in both directions. An unknown string
 * throws rather than yielding null.
 */
package ai.grazie.code.lsp.server.serialization

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.model.task.library.v2.chat.TasksChatRole
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** Writes an enum by its name and reads it back from any letter case ("agent", "Agent"). */
abstract class CaseInsensitiveEnumAdapter<E : Enum<E>>(private val values: Array<E>) : TypeAdapter<E>() {
    override fun write(out: JsonWriter, value: E?) {
        if (value == null) out.nullValue() else out.value(value.name)
    }

    override fun read(reader: JsonReader): E? {
        // The null token must be consumed with nextNull, or the reader would still be on it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        val name = reader.nextString()
        // The first constant whose name matches wins; for example "AGENT" finds Agent.
        return values.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown value '$name', expected one of ${values.joinToString { it.name }}")
    }
}

class ChatModeTypeAdapter : CaseInsensitiveEnumAdapter<ChatMode>(ChatMode.entries.toTypedArray())

class TaskChatRoleAdapter : CaseInsensitiveEnumAdapter<TasksChatRole>(TasksChatRole.entries.toTypedArray())
