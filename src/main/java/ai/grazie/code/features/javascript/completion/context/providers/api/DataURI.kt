/*
 * Holds the pieces of a data URI and assembles its text form through content, which adds the media
 * type representation. Values are joined as given, with no escaping or encoding.
 */
package ai.grazie.code.features.javascript.completion.context.providers.api

data class DataURI(
    val mediaType: MediaType,
    val base64: Boolean,
    val data: String,
) {

    data class MediaType(
        // type/subtype;parameter=value;parameter=value...
        val type: String,
        val subtype: String,
        val parameters: Map<String, String> = emptyMap(),
    ) {
        /**
         * For type text, subtype plain and {charset=utf-8} this yields "text/plain;charset=utf-8";
         * parameters follow the map's iteration order.
         */
        val representation: String
            get() {
                val builder = StringBuilder()
                builder.append("$type/$subtype")
                if (parameters.isNotEmpty()) {
                    builder.append(";")
                    builder.append(parameters.entries.joinToString(";") { "${it.key}=${it.value}" })
                }
                return builder.toString()
            }

        /**
         * Same as representation but always without parameters.
         */
        val contentType: String
            get() = "$type/$subtype"
    }

    /**
     * With media type text/plain, base64 true and data "abc" the result is
     * "data:text/plain;base64,abc".
     */
    val content: String
        get() {
            val builder = StringBuilder()
            builder.append("data:")
            builder.append(mediaType.representation)
            if (base64) {
                builder.append(";base64")
            }
            builder.append(",")
            builder.append(data)
            return builder.toString()
        }
}
