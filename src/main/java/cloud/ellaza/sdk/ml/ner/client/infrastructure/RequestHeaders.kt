/*
 * Keeps a shared header-name constant so request code doesn't repeat the literal.
 */
package cloud.ellaza.sdk.ml.ner.client.infrastructure

object RequestHeaders {
    public const val GRAZIE_AUTHENTICATE_JWT: String = "Grazie-Authenticate-JWT"
}
