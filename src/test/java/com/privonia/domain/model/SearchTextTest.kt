/*
 * Checks SearchText. fold drops accents and case, and matches trims the query before comparing
 * folded text. rank gives 0 when the query, spaces ignored, is contained in the text, 1 when all
 * its words are found, and 2 otherwise. variants adds one accent mark to a plain query, capped by
 * max.
 */
package com.privonia.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTextTest {
    @Test fun accentAndCaseInsensitiveMatching() {
        assertEquals("atletico", SearchText.fold("Atlético"))
        assertTrue(SearchText.matches("Atlético de Madrid", " atletico "))
        assertFalse(SearchText.matches("Real Madrid", "atletico"))
    }

    @Test fun rankPrefersCompactContainmentThenAllWords() {
        // The space in "espn +2" is ignored, so it still counts as contained in "ESPN+2".
        assertEquals(0, SearchText.rank("ESPN+2", "espn +2"))
        assertEquals(1, SearchText.rank("Madrid Real", "real mad"))
        assertEquals(2, SearchText.rank("Madrid Real", "real barcelona"))
        // A query of symbols only gets the worst rank, 2.
        assertEquals(2, SearchText.rank("Anything", "+++"))
    }

    @Test fun variantsAddOneMarkOnlyToPlainQueries() {
        // The query itself comes first, then each variant with one mark.
        assertEquals(listOf("pena", "pená", "peña", "péna"), SearchText.variants("pena"))
        // A query that already has a mark gets no other variants.
        assertEquals(listOf("peña"), SearchText.variants("peña"))
        assertEquals(emptyList<String>(), SearchText.variants("  "))
        assertEquals(2, SearchText.variants("pena", max = 2).size)
    }
}
