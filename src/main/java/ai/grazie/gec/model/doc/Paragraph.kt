package ai.grazie.gec.model.doc

import ai.grazie.nlp.langs.Language
import ai.grazie.text.exclusions.Exclusion
import ai.grazie.text.exclusions.TextWithExclusions
import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

/**
 * The language stays null unless the caller knows it beforehand.
 */
@SafeJsExport
@Serializable
data class Paragraph(
  override val text: String,
  override val exclusions: List<Exclusion> = emptyList(),
  val intro: List<Delimiter> = emptyList(),

  /**
   * Additional field which specifies problems which shouldn't be reported in this paragraph.
   */
  val suppressions: List<ProblemSuppression> = emptyList(),

  /**
   * Forced language of the paragraph, if the language is known beforehand
   */
  val forcedLanguage: Language? = null
) : TextWithExclusions {
  /**
   * Returns only the raw text, leaving out exclusions, intro, suppressions and forcedLanguage.
   */
  override fun toString(): String = text
}
