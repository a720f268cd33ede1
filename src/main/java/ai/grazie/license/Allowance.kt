/*
 * Pairs a license code with the last date it is paid up to.
 */
package ai.grazie.license

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * paidUpTo is serialized as ISO 8601 date text.
 */
@Serializable
public data class Allowance(
    val code: String,
    @Serializable(LocalDateIso8601Serializer::class) val paidUpTo: LocalDate,
)
