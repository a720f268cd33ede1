/*
 * Maps a line count or a size in megabytes to the smallest label whose bound fits it.
 */
package ai.grazie.code.indexing.model.snapshot

enum class SnapshotSizeLabel(val maxLOC: Long, val maxSizeMb: Long) {
    XS(1_000_000, 50),
    S(2_000_000, 100),
    M(10_000_000, 500),
    L(20_000_000, 1000),
    XL(Long.MAX_VALUE, Long.MAX_VALUE);

    companion object {
        fun resolveForLOC(loc: Long): SnapshotSizeLabel {
            // Entries are checked in declaration order, so 1,500,000 lines gives S, and XL's
            // Long.MAX_VALUE bound means first always finds a match.
            return entries.first { loc <= it.maxLOC }
        }

        fun resolveForSizeMb(sizeMb: Long): SnapshotSizeLabel {
            return entries.first { sizeMb <= it.maxSizeMb }
        }
    }
}
