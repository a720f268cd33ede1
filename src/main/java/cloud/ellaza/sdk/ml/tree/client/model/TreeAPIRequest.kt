/*
 * Models a serializable request made of a language, a list of texts, and an optional parser and
 * option list. It compares and hashes by value, and its Builder collects the fields that the
 * TreeAPIRequest { } function passes to build().
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because parser and options default to null, JSON without them still decodes.
 */
@Serializable
public class TreeAPIRequest(
  @SerialName("lang")
  public val lang: String,
  @SerialName("texts")
  public val texts: List<String>,
  @SerialName("parser")
  public val parser: String? = null,
  @SerialName("options")
  public val options: List<String>? = null
) {
  public override fun toString(): String = buildString {
    append("TreeAPIRequest(")
    append("lang=$lang, ")
    append("texts=$texts, ")
    append("parser=$parser, ")
    append("options=$options")
    append(")")
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TreeAPIRequest) return false

    if (lang != other.lang) return false
    if (texts != other.texts) return false
    if (parser != other.parser) return false
    if (options != other.options) return false
    return true
  }

  /**
   * Uses the same fields as equals, with 0 for a null parser or options, so equal requests hash
   * alike.
   */
  public override fun hashCode(): Int {
    var result = lang.hashCode()
    result = 31 * result + texts.hashCode()
    result = 31 * result + (parser?.hashCode() ?: 0)
    result = 31 * result + (options?.hashCode() ?: 0)
    return result
  }

  public class Builder {
    /**
     * Must be set before build(), since reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var lang: String

    public lateinit var texts: List<String>

    public var parser: String? = null

    public var options: List<String>? = null

    internal fun build(): TreeAPIRequest = TreeAPIRequest(
      lang = lang,
      texts = texts,
      parser = parser,
      options = options,
    )
  }
}
