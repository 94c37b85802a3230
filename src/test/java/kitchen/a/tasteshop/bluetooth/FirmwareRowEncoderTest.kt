/*
 * Checks that FirmwareRowEncoder cuts a comma-separated program into rows of 0, the 1-based row
 * number and 18 program bytes, then adds an end row of 88 and the next number.
 */
package kitchen.a.tasteshop.bluetooth

import kitchen.a.model.StepModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FirmwareRowEncoderTest {
    @Test
    fun rowsCarryEighteenProgramBytesEachThenAnEndRow() {
        FirmwareRowEncoder.loadBin(StepModel().apply { bin = (1..19).joinToString(",") + ",200" })
        assertEquals(3, FirmwareRowEncoder.rowCount)
        assertArrayEquals(byteArrayOf(0, 1) + (1..18).map { it.toByte() }, FirmwareRowEncoder.getRow(1))
        // The 19th and 20th values start row 2, and the rest of that row is zeros up to 20 bytes.
        assertArrayEquals(byteArrayOf(0, 2, 19, 200.toByte()) + ByteArray(16), FirmwareRowEncoder.getRow(2))
        assertArrayEquals(byteArrayOf(88, 3), FirmwareRowEncoder.getRow(3))
        assertNull(FirmwareRowEncoder.getRow(4))
    }
}
