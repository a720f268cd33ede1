/*
 * Pins down rules of model classes through their public calls. It covers where a page anchors its
 * neighbours, whether an LLM type parses only by its exact name, and on which side of each
 * threshold a snapshot size label falls.
 */
package ai.grazie.model

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeLabel
import ai.grazie.model.cloud.paging.IterableWithNeighbors
import ai.grazie.model.cloud.paging.NavigablePage
import ai.grazie.model.cloud.paging.PageDirection
import ai.grazie.model.llm.LLMType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelRulesTest {
    @Test
    fun `a page anchors its neighbours on its first and last values`() {
        val page = IterableWithNeighbors(listOf(3, 4, 5), hasPrevious = true, hasNext = true)
        // nextPage(3) anchors after the last value, 5, and carries the 3 it was given.
        // previousPage anchors before the first value, 3, and carries the 2 of the start page
        // passed in.
        assertEquals(NavigablePage(5, PageDirection.NEXT, 3), page.nextPage(3))
        assertEquals(NavigablePage(3, PageDirection.PREVIOUS, 2), page.previousPage(NavigablePage.start<Int>(2)))
        assertEquals(listOf("3", "4", "5"), page.map { it.toString() }.toList())

        val last = IterableWithNeighbors(listOf(1), hasPrevious = false, hasNext = false)
        // With hasNext and hasPrevious both false, both neighbours are null whatever argument is
        // passed.
        assertNull(last.nextPage(10))
        assertNull(last.previousPage(10))
    }

    @Test
    fun `an empty page has no neighbours`() {
        assertNull(IterableWithNeighbors.empty<Int>().nextPage(5))
        // A page with no values that still claims a next page is rejected when it is built.
        assertThrows<IllegalArgumentException> { IterableWithNeighbors(emptyList<Int>(), hasPrevious = false, hasNext = true) }
    }

    @Test
    fun `LLM types parse by exact name only`() {
        assertEquals(LLMType.Anthropic, LLMType.tryParse("Anthropic"))
        assertNull(LLMType.tryParse("anthropic"))
        assertNull(LLMType.tryParse("NoSuchVendor"))
    }

    @Test
    fun `snapshot size labels include their upper bounds`() {
        // Each bound belongs to the smaller label: 1,000,000 lines is still XS and one more is S;
        // likewise 500 MB is M and 501 is L.
        assertEquals(SnapshotSizeLabel.XS, SnapshotSizeLabel.resolveForLOC(1_000_000))
        assertEquals(SnapshotSizeLabel.S, SnapshotSizeLabel.resolveForLOC(1_000_001))
        assertEquals(SnapshotSizeLabel.XL, SnapshotSizeLabel.resolveForLOC(20_000_001))
        assertEquals(SnapshotSizeLabel.M, SnapshotSizeLabel.resolveForSizeMb(500))
        assertEquals(SnapshotSizeLabel.L, SnapshotSizeLabel.resolveForSizeMb(501))
    }
}
