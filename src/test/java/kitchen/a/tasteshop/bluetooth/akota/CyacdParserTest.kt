/*
 * Checks CyacdParser on small temporary files. The header line is read as reversed byte pairs, and
 * each ':' row is split into array id, row address, length, data and checksum, with a listener
 * told of each line and an IOException once the file is gone.
 */
package kitchen.a.tasteshop.bluetooth.akota

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.io.IOException

class CyacdParserTest {
    private fun file(vararg lines: String) = File.createTempFile("firmware", ".cyacd").apply { deleteOnExit(); writeText(lines.joinToString("\n")) }

    @Test
    fun headerIsReadLowByteFirstIntoSiliconIdRevisionAndChecksumType() {
        assertEquals("563412", CyacdParser.reverseHexPairs("123456"))
        // The first four bytes 04 C8 11 93 give silicon id 9311C804, the next byte is the revision
        // and the last the checksum type.
        assertArrayEquals(arrayOf("9311C804", "AB", "01"), CyacdParser(file("04C81193AB01").path).readHeader())
    }

    @Test
    fun rowsGiveArrayRowNumberLengthDataAndChecksumAndReportEachLine() {
        // ':01 0123 0004 A1B2C3D4 ED' is array 1, row 0123, length 4, four data bytes and checksum
        // ED.
        val cyacd = file("04C81193AB01", ":0101230004A1B2C3D4ED", ":00012400020102D6")
        val parser = CyacdParser(cyacd.path)
        val lines = ArrayList<Int>()
        parser.setListener { lines.add(it) }
        val rows = parser.readRows()
        assertEquals(listOf(1, 2, 3), lines)
        // countRows gives 3 here, matching the lines reported, while readRows returns two rows.
        assertEquals(3, parser.countRows())
        assertEquals(listOf(1, 0), rows.map { it.arrayId })
        // The row number is reversed like the header (0123 becomes 2301), while the length 0004 is
        // read as 4.
        assertEquals(listOf("2301", "2401"), rows.map { it.address })
        assertEquals(listOf(4, 2), rows.map { it.length })
        assertEquals(listOf(0xED, 0xD6), rows.map { it.checksum })
        assertArrayEquals(byteArrayOf(0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte(), 0xD4.toByte()), rows[0].data)
        assertArrayEquals(byteArrayOf(1, 2), rows[1].data)
        // A file that can no longer be read fails the read instead of giving fewer rows.
        cyacd.delete()
        assertThrows(IOException::class.java) { parser.readRows() }
    }
}
