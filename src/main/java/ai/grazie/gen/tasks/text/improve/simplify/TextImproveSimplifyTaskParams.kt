/*
 * Simplify-task input; each field is written to JSON under the key given in SerialName.
 */
package ai.grazie.gen.tasks.text.improve.simplify

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class TextImproveSimplifyTaskParams(
  @SerialName("text")
  public val text: String,
  @SerialName("lang")
  public val lang: String,
)
