package ai.grazie.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/** Collects the flow into one string, joining the text [transform] takes from each item. */
suspend fun <T> Flow<T>.text(transform: (T) -> String): String =
    fold(StringBuilder()) { acc, item -> acc.append(transform(item)) }.toString()
