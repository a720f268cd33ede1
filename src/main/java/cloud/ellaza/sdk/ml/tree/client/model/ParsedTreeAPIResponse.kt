/*
 * Wraps a serializable list of SentenceWithTree under the JSON key "trees", with equality and
 * hashing based on that list, plus a mutable Builder that backs the block-style factory.
 */
package cloud.ellaza.sdk.ml.tree.client.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public class ParsedTreeAPIResponse(
  @SerialName("trees")
  public val trees: List<SentenceWithTree>,
) {
  override fun toString(): String = buildString {
    append("ParsedTreeAPIResponse(")
    append("trees=$trees")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ParsedTreeAPIResponse) return false
    if (trees != other.trees) return false
    return true
  }

  override fun hashCode(): Int {
    return trees.hashCode()
  }

  public companion object

  @Suppress("RedundantVisibilityModifier")
  public class Builder {
    /**
     * This must be assigned before build(), because reading an unset lateinit property throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var trees: List<SentenceWithTree>

    internal fun build(): ParsedTreeAPIResponse {
      return ParsedTreeAPIResponse(trees)
    }
  }
}
