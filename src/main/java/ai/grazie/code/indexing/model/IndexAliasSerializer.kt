package ai.grazie.code.indexing.model

import ai.grazie.utils.StringValueClassSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializes index aliases in two wire shapes. JSON output always uses the old object form, which
 * holds a name key with a fully qualified name, while other formats use the plain id string.
 * Decoding accepts a JSON string id, the old object form, or a raw string from non-JSON decoders.
 * Unrecognised input is logged and decoded as ProductionIndices.CodeBlocks instead of failing.
 */
public object IndexAliasSerializer : KSerializer<IndexAlias> {
    private object StringSerializer : StringValueClassSerializer<IndexAlias>(
        serialName = "IndexAlias",
        createFromTypeString = { typeName -> createFromTypeString(typeName) },
        asTypeString = { value -> value.id.lowercase() },
    )

    override val descriptor: SerialDescriptor = StringSerializer.descriptor


    override fun serialize(encoder: Encoder, value: IndexAlias) {
        if (encoder is JsonEncoder) {
            // JSON output writes the object form; for example, CodeBlocks becomes {"name":
            // "ai.grazie.code.indexing.model.ProductionIndices.CodeBlocks"}.
            encoder.encodeJsonElement(value.oldFormatJsonObject)
        } else {
            // Non-JSON formats write the id unchanged, and createFromTypeString reads it back
            // through fromId.
            encoder.encodeString(value.id)
        }
    }

    override fun deserialize(decoder: Decoder): IndexAlias {
        if (decoder !is JsonDecoder) {
            return createFromTypeString(decoder.decodeString())
        }

        // In these guarded branches, a JSON string holds an id and an object with a name key holds
        // a fully qualified name. Numbers, booleans, JSON null, arrays and objects without a name
        // key all reach the fallback.
        when (val element = decoder.decodeJsonElement()) {
            // new format for api
            is JsonPrimitive if element.isString -> {
                val typeName = element.content
                return createFromTypeString(typeName)
            }

            // Old format for api
            is JsonObject if element.containsKey("name") -> {
                // A name value that is an object or an array makes jsonPrimitive throw instead of
                // reaching the fallback.
                val typeName = element["name"]?.jsonPrimitive?.content.orEmpty()
                return createFromTypeName(typeName)
            }

            else -> {
                IndexAlias.logger.warn {
                    "Unknown index alias format: $element ${element::class.simpleName}"
                }
                return ProductionIndices.CodeBlocks
            }
        }
    }

    /**
     * Matches fully qualified names exactly, as written by oldFormatJsonObject. Any other name is
     * logged and mapped to CodeBlocks.
     */
    @Deprecated("Will be removed when all clients are updated")
    private fun createFromTypeName(typeName: String): IndexAlias {
        return when (typeName) {
            "ai.grazie.code.indexing.model.ProductionIndices.CodeBlocks" -> ProductionIndices.CodeBlocks
            "ai.grazie.code.indexing.model.ExperimentalIndices.CodeBlocksHybrid" -> ExperimentalIndices.CodeBlocksHybrid
            "ai.grazie.code.indexing.model.ProductionIndices.Symbols" -> ProductionIndices.Symbols
            "ai.grazie.code.indexing.model.ProductionIndices.Files" -> ProductionIndices.Files
            // the hybrid index is also accepted under the ProductionIndices name
            "ai.grazie.code.indexing.model.ProductionIndices.CodeBlocksHybrid" -> ExperimentalIndices.CodeBlocksHybrid
            else -> {
                IndexAlias.logger.warn { "Unknown index alias when createFromTypeName: $typeName" }
                ProductionIndices.CodeBlocks
            }
        }
    }

    private fun createFromTypeString(typeName: String): IndexAlias {
        // Ids that are unknown or cased differently are logged and replaced by CodeBlocks rather
        // than raising an error.
        return IndexAlias.fromId(typeName)
            ?: run {
                IndexAlias.logger.warn { "Unknown index alias: $typeName" }
                ProductionIndices.CodeBlocks
            }
    }

    private val IndexAlias.oldFormatJsonObject: JsonObject
        get() {
            // The when lists each alias with no else branch, so a new IndexAlias subtype must be
            // added here before this compiles.
            val indexName = when (this) {
                ProductionIndices.CodeBlocks -> "ProductionIndices.CodeBlocks"
                ExperimentalIndices.CodeBlocksHybrid -> "ExperimentalIndices.CodeBlocksHybrid"
                ProductionIndices.Files -> "ProductionIndices.Files"
                ProductionIndices.Symbols -> "ProductionIndices.Symbols"
            }

            // The package prefix plus indexName yields the same strings that createFromTypeName
            // matches, so JSON output decodes back to the same alias.
            return JsonObject(
                mapOf(
                    "name" to JsonPrimitive("ai.grazie.code.indexing.model.$indexName")
                )
            )
        }
}
