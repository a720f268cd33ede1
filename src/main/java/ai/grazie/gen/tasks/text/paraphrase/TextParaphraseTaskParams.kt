/*
 * Paraphrase input serialized with the keys text, lang and selection; all three are required
 * non-null strings with no defaults.
 */
package ai.grazie.gen.tasks.text.paraphrase

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TextParaphraseTaskParams(
  @SerialName("text")
  public val text: String,
  @SerialName("lang")
  public val lang: String,
  @SerialName("selection")
  public val selection: String,
)
