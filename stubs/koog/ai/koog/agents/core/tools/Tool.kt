// Stand-in for the agent framework's tool API: a tool with serializable arguments and a result
// the model reads as text. Written from the callers in this tree.
package ai.koog.agents.core.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

abstract class Tool<TArgs : Tool.Args, TResult : ToolResult> {
    /** Marker for a tool's arguments; they arrive from the model as a JSON object. */
    interface Args

    @Serializable
    data object EmptyArgs : Args

    abstract val argsSerializer: KSerializer<TArgs>
    abstract val descriptor: ToolDescriptor

    val name: String get() = descriptor.name

    abstract suspend fun execute(args: TArgs): TResult

    fun encodeArgsToString(args: TArgs): String = json.encodeToString(argsSerializer, args)

    fun decodeArgsFromString(str: String): TArgs = json.decodeFromString(argsSerializer, str.ifBlank { "{}" })

    @Suppress("UNCHECKED_CAST")
    suspend fun executeUnsafe(args: Args): TResult = execute(args as TArgs)

    companion object {
        internal val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            isLenient = true
            explicitNulls = false
        }
    }
}

/** What a tool returns; [toStringDefault] is the text handed back to the model. */
interface ToolResult {
    fun toStringDefault(): String

    data class Text(val text: String) : ToolResult {
        override fun toStringDefault(): String = text
    }

    /** A result that can also be sent as JSON through its own serializer. */
    interface JSONSerializable<T : JSONSerializable<T>> : ToolResult {
        fun getSerializer(): KSerializer<T>
    }
}

/** Thrown by [validate], [validateNotNull] and [fail]: the call's arguments or state are wrong. */
class ToolException(message: String) : Exception(message)

fun validate(value: Boolean, message: () -> String) {
    if (!value) throw ToolException(message())
}

fun <T : Any> validateNotNull(value: T?, message: () -> String): T = value ?: throw ToolException(message())

@JvmName("validateReceiverNotNull")
fun <T : Any> T?.validateNotNull(message: () -> String): T = validateNotNull(this, message)

fun fail(message: String): Nothing = throw ToolException(message)
