/*
 * Holds serializable counts of processed files, chunks, kilobytes and loc, plus file counts per
 * string key.
 */
package ai.grazie.code.indexing.model.cluster

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as field names, so renaming a property changes the
 * encoded form.
 */
@Serializable
data class ClusterProcessedInfo(
  val filesProcessed: Long,
  val chunksProcessed: Long,
  val kBytesProcessed: Long,
  val locProcessed: Long,
  val langFileCount: Map<String, Long>,
)
