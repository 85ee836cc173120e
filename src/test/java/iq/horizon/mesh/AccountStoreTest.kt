/*
 * Checks AccountStore's sealed session and its revision-checked, chunked records.
 */
package iq.horizon.mesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountStoreTest : Started() {
    @Test
    fun sessionIsSealedLoadedAndCleared() {
        assertTrue(store.saveSession("{\"user\":\"sara\"}"))
        // The stored form must not hold the plain name.
        assertTrue(!app.getSharedPreferences("hz_session", 0).getString("sealed", "")!!.contains("sara"))
        assertEquals("{\"user\":\"sara\"}", store.loadSession())
        assertTrue(store.clearSession())
        assertEquals("", store.loadSession())
    }

    @Test
    fun writeKeepsRevisionsAndReadJoinsChunks() {
        // A write succeeds, returning 1, only when its revision equals the stored one: 0 at first,
        // then 1. A stale revision returns 0 and a negative one returns -1. The 250,004-character
        // text must read back whole.
        assertEquals(1, store.write("horizon3:local:sara", 0, "first"))
        assertEquals(0, store.write("horizon3:local:sara", 0, "again"))
        val long = "x".repeat(250_000) + "tail"
        assertEquals(1, store.write("horizon3:local:sara", 1, long))
        assertEquals(0, store.write("horizon3:local:sara", 1, "stale"))
        assertEquals(-1, store.write("horizon3:local:sara", -1, "bad"))
        assertEquals(long, store.read("horizon3:local:sara"))
        assertEquals("", store.read("horizon3:local:nobody"))
    }
}
