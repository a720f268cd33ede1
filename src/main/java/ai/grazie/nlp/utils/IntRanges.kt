package ai.grazie.nlp.utils

/** The number of values in the range, 0 for an empty one. */
val IntRange.length: Int get() = if (isEmpty()) 0 else last - first + 1
