/*
 * Checks Langs. code maps free-form labels in any case, native spellings or with extra words to
 * three-letter codes, to "commentary", or to an empty code for "und". matches compares two labels,
 * pick returns the index of the first track for a wanted language or -1, and split reads names
 * from JSON arrays or delimited lists.
 */
package com.privonia.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LangsTest {
    @Test fun freeLabelsMapToCanonicalCodes() {
        assertEquals("spa", Langs.code("CASTELLANO"))
        assertEquals("spa", Langs.code("Español"))
        assertEquals("spa", Langs.code("Audio en Español"))
        assertEquals("por", Langs.code("Português Brasil"))
        assertEquals("jpn", Langs.code("japonesas"))
        assertEquals("commentary", Langs.code("Commentary"))
        assertEquals("", Langs.code("und"))
    }

    @Test fun matchingAndPickingTracks() {
        assertTrue(Langs.matches("ES", "spanish"))
        // Two "und" labels do not match even though the strings are equal.
        assertFalse(Langs.matches("und", "und"))
        // "Latino" is picked at index 1, not "Español" at 2, so the two are told apart.
        assertEquals(1, Langs.pick(listOf("English", "Latino", "Español"), "latino"))
        assertEquals(2, Langs.pick(listOf("eng", "jpn", "spa"), "es"))
        assertEquals(-1, Langs.pick(listOf("eng"), "rus"))
    }

    @Test fun splitReadsJsonFieldsOrPlainLists() {
        assertEquals(listOf("ES", "Spanish"), Langs.split("[{\"code\":\"ES\",\"name\":\"Spanish\"}]"))
        // The brackets are dropped, and both "/" and ";" separate names, with spaces trimmed.
        assertEquals(listOf("Español", "Inglés", "Latino"), Langs.split("[Español/Inglés; Latino]"))
        assertEquals(emptyList<String>(), Langs.split(null))
    }
}
