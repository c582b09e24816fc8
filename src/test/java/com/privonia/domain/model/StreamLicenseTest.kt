/*
 * isExpired compares the expiry, in seconds, with the system clock: a minute past is expired, an
 * hour ahead is not.
 */
package com.privonia.domain.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamLicenseTest {
    @Test fun expiryFollowsTheSystemClock() {
        val now = System.currentTimeMillis() / 1000
        assertTrue(StreamLicense("p", "m", "t", now - 60).isExpired)
        assertFalse(StreamLicense("p", "m", "t", now + 3600).isExpired)
    }
}
