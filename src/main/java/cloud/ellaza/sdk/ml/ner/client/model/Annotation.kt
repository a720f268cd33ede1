/*
 * Models a serializable annotation pairing a range with a label, with value-based equality and a
 * mutable builder that the top-level Annotation factory fills in.
 */
package cloud.ellaza.sdk.ml.ner.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class Annotation(
  @SerialName("range")
  public val range: cloud.ellaza.sdk.ml.ner.client.model.Range,
  @SerialName("label")
  public val label: cloud.ellaza.sdk.ml.ner.client.model.Label,
) {
  override fun toString(): String = buildString {
    append("Annotation(")
    append("range=$range, ")
    append("label=$label")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Annotation) return false
    if (range != other.range) return false
    if (label != other.label) return false
    return true
  }

  /**
   * Combines both field hashes with the 31 multiplier, matching equals so equal annotations hash
   * alike.
   */
  override fun hashCode(): Int {
    var result = range.hashCode()
    result = 31 * result + label.hashCode()
    return result
  }

  public class Builder {
    /**
     * Both lateinit fields must be set before build, else an UninitializedPropertyAccessException
     * is thrown.
     */
    public lateinit var range: cloud.ellaza.sdk.ml.ner.client.model.Range

    public lateinit var label: cloud.ellaza.sdk.ml.ner.client.model.Label

    internal fun build(): Annotation = Annotation(
      range = range,
      label = label,
    )
  }
}
