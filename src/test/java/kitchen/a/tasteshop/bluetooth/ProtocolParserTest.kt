/*
 * Checks ProtocolParser. It keeps a table of byte registers filled from notifications of
 * address-value pairs, reads some registers as two-byte values and raises change flags that clear
 * when taken. It also writes register values back into request arrays.
 */
package kitchen.a.tasteshop.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolParserTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Registers 40/41 = 0x34/0x92 (a two-byte value), 44 = 7 and 45 = 0xC1 (one-byte values). */
    private fun parser() = ProtocolParser().apply { parseNotification(bytes(40, 0x34, 41, 0x92, 44, 7, 45, 0xC1)) }

    @Test
    fun notificationsAreAddressValuePairsReadAsOneOrTwoByteValues() {
        val p = parser()
        // The low byte 0x34 comes from 40, and 0x92 from 41 loses its top bit to become 0x12,
        // giving 0x1234.
        assertEquals(0x1234, p.getValue(40))            // little-endian, high byte masked to 0x7F
        assertEquals(0xC1, p.getValue(45))              // wide address: one unsigned byte
        assertEquals(0xC1, p.getValue(45 - 256))        // addresses are taken mod 256
        p.parseNotification(bytes(2, 9, 3))             // the odd trailing byte is ignored
        assertEquals(9, p.getValue(2))
        // Register 3 was never set, so it still reads 0.
        assertEquals(0, p.getValue(3))
        p.parseNotification(bytes(200, 5, 126, 0))      // past the registers: dropped; 126 is seen even unchanged
        assertTrue(p.hasCode126)
        assertFalse(p.hasCode127)
    }

    @Test
    fun changeFlagsRiseOnlyOnAChangeAndClearWhenTaken() {
        val p = parser()
        // The first parse raised the group flag; taking it clears it, so only a later change can
        // raise it again.
        assertTrue(p.takeGroupFlag())
        assertFalse(p.takeGroupFlag())
        assertFalse(p.takeValueChanged())
        p.parseNotification(bytes(45, 0xC1, 98, 1, 7, 1))  // 45 unchanged
        assertFalse(p.takeGroupFlag())
        assertTrue(p.takeValueChanged())
        assertTrue(p.takeOtherChanged())
        assertFalse(p.takeOtherChanged())
    }

    @Test
    fun responsesCarryTheRegistersAndAFramedOneSumsToZero() {
        val p = parser()
        // Bytes 0 and 2 stay, byte 1 becomes 75 and byte 3 becomes the checksum. The byte after
        // each later address gets that register's one-byte value, and the ninth byte is left
        // alone.
        val framed = bytes(65, 0, 8, 0x55, 40, 0, 45, 0, 0x77)
        p.buildResponse(framed)
        assertArrayEquals(bytes(65, 75, 8, framed[3].toInt(), 40, 0x34, 45, 0xC1, 0x77), framed)
        // Worked: 65+75+8+40+0x34+45+0xC1 = 478, whose low byte is 222, so byte 3 must be 34
        // (0x22) for the eight bytes to sum to 0 mod 256.
        assertEquals(0, framed.take(8).sum() and 0xFF)
        val plain = bytes(40, 0, 44, 0)
        p.buildResponse(plain)
        // Without the frame only the value slots are filled; 40 gives just its low byte 0x34.
        assertArrayEquals(bytes(40, 0x34, 44, 7), plain)

        // frameFor(45) pairs 45 with 44, while frameFor(40) gives both bytes of the 40/41 value.
        val wide = p.frameFor(45)
        assertArrayEquals(bytes(45, 0xC1, 44, 7), wide)
        // frameFor refills and returns one shared array, so a caller that keeps a frame must copy
        // it before the next call.
        assertSame(wide, p.frameFor(40))
        assertArrayEquals(bytes(40, 0x34, 41, 0x92), wide)
    }
}
