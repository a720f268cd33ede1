/*
 * Converts FileRequest to and from JSON with Gson, picking the variant by which key the JSON
 * object holds. A "uri" key gives WithUri and a "filename" key gives WithFilename. serialize
 * writes back the same single key, so a value survives a round trip.
 */
package ai.grazie.code.lsp.server.features

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class FileRequestSerializer : JsonDeserializer<FileRequest>, JsonSerializer<FileRequest> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FileRequest {
    val jsonObject = json.asJsonObject
    // The keys are checked in order, so "uri" wins when both are present:
    // {"uri":"a","filename":"b"} yields WithUri("a"). An object with neither key throws
    // JsonParseException.
    return when {
      jsonObject.has("uri") -> {
        val uri = jsonObject.get("uri").asString
        FileRequest.WithUri(uri)
      }
      jsonObject.has("filename") -> {
        val filename = jsonObject.get("filename").asString
        FileRequest.WithFilename(filename)
      }
      else -> throw JsonParseException("Unknown type for FileRequest")
    }
  }

  override fun serialize(src: FileRequest, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    val jsonObject = JsonObject()
    // Only one property is written for each variant, matching the key that deserialize looks for.
    when (src) {
      is FileRequest.WithUri -> jsonObject.addProperty("uri", src.uri)
      is FileRequest.WithFilename -> jsonObject.addProperty("filename", src.filename)
    }
    return jsonObject
  }
}
