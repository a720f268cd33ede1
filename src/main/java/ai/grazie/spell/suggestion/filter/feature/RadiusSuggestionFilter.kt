package ai.grazie.spell.suggestion.filter.feature

import ai.grazie.spell.suggestion.filter.SuggestionFilter
import kotlin.math.abs

/**
 * Filters out all suggestions whose score is distant more than radius
 * from the top suggestion
 */
class RadiusSuggestionFilter(val radius: Double) : SuggestionFilter {
  override fun filter(suggestions: Map<String, Double>): Map<String, Double> {
    // Empty input returns an empty map.
    val top = suggestions.values.maxOrNull() ?: return emptyMap()
    // Inclusive bound: top 0.9 with radius 0.1 keeps 0.8.
    return suggestions.filterValues { abs(it - top) <= radius }
  }
}
