/*
 * Robolectric tests that drive the parental PIN store through its public calls on the application
 * context. Switching it on needs a PIN. A PIN is checked per profile, and clearing it removes it.
 * Five wrong entries in a row block every check for sixty seconds, the right PIN included.
 */
package com.brabevex.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parental PIN: set, checked, switched, and locked out after five misses. */
@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun pinIsCheckedAndSwitchNeedsOne() {
        ParentalControl.setEnabled(context, true)
        // Enabling before any PIN exists leaves the control off, so it is the setPin below that
        // turns it on.
        assertFalse(ParentalControl.isEnabled(context))

        ParentalControl.setPin(context, "1234")
        assertTrue(ParentalControl.isEnabled(context))
        assertTrue(ParentalControl.verify(context, "1234"))
        assertFalse(ParentalControl.verify(context, "4321"))
        // Another profile's PIN is another hash.
        assertFalse(ParentalControl.verify(context, "1234", "other"))

        ParentalControl.clear(context)
        assertFalse(ParentalControl.hasPin(context))
    }

    @Test
    fun fiveMissesLockEvenTheRightPin() {
        ParentalControl.setPin(context, "1234")
        repeat(4) { assertFalse(ParentalControl.verify(context, "0000")) }
        // The right PIN still passes after four misses, so four misses stay under the lock.
        assertTrue(ParentalControl.verify(context, "1234"))
        repeat(5) { assertFalse(ParentalControl.verify(context, "0000")) }
        // Right after the fifth miss the remaining lock reads exactly 60 seconds.
        assertEquals(60, ParentalControl.lockedSeconds(context))
        assertFalse(ParentalControl.verify(context, "1234"))
    }
}
