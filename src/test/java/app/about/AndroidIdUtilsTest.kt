/*
 * Checks the hex and XOR helpers of AndroidIdUtils against exact byte values, including negative
 * bytes and malformed input.
 */
package app.about

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidIdUtilsTest {
    @Test
    fun hexRoundTripsAndRejectsWhatIsNotEvenLengthHex() {
        // Signed bytes print as two lowercase digits each: -1 is ff, 127 is 7f, -128 is 80;
        // parsing accepts either case.
        assertEquals("00ff7f80", AndroidIdUtils.toHex(byteArrayOf(0, -1, 127, -128)))
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), AndroidIdUtils.fromHex("00FF7f80"))
        assertTrue(AndroidIdUtils.isHex("0aB9"))
        // An odd length and the empty string are both rejected, as is any non-hex digit.
        assertFalse(AndroidIdUtils.isHex("0aB"))
        assertFalse(AndroidIdUtils.isHex(""))
        assertFalse(AndroidIdUtils.isHex("0g"))
        assertThrows(IllegalArgumentException::class.java) { AndroidIdUtils.fromHex("abc") }
        assertThrows(IllegalArgumentException::class.java) { AndroidIdUtils.fromHex("zz") }
    }

    @Test
    fun xorRepeatsTheMaskOverThePayloadAndUndoesItself() {
        val payload = byteArrayOf(1, 2, 3, 4, 5)
        val masked = AndroidIdUtils.xorMask(payload, byteArrayOf(0x0F, -0x10))
        // The two-byte mask repeats from the payload's start: 1^0F=0E, 2^F0=F2 (-0x0E), 3^0F=0C,
        // 4^F0=F4 (-0x0C), 5^0F=0A; applying the same mask again restores the payload.
        assertArrayEquals(byteArrayOf(0x0E, -0x0E, 0x0C, -0x0C, 0x0A), masked)
        assertArrayEquals(payload, AndroidIdUtils.xorMask(masked, byteArrayOf(0x0F, -0x10)))
    }
}
