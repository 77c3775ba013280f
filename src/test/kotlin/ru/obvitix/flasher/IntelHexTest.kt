/*
 * Checks IntelHex.parse and AvrPart.bySignature on records built by hexRecord, whose checksums are
 * valid unless a case writes raw text. The tests cover base-address records, gaps, records after
 * EOF, each rejection message, and signature lookup with signed bytes.
 */
package ru.obvitix.flasher

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class IntelHexTest {

    @Test
    fun dataAcrossBasesAndGapsLandAtTheirAddresses() {
        val text = listOf(
            hexRecord(0x0000, 0x00, 0x0C, 0x94),
            hexRecord(0x0004, 0x00, 0x11),                 // 0x0002..0x0003 — пропуск
            hexRecord(0x0000, 0x04, 0x00, 0x01),           // линейная база 0x10000
            hexRecord(0x0002, 0x00, 0xAA),
            hexRecord(0x0000, 0x02, 0x10, 0x00),           // сегментная база 0x1000 * 16
            hexRecord(0x0004, 0x00, 0xBB),
            hexRecord(0x0000, 0x01),
            hexRecord(0x0000, 0x00, 0x55),                 // после EOF не читается
        ).joinToString("\r\n")
        val image = IntelHex.parse(text, AvrPart.ATMEGA128.flashSize)
        // The last byte written comes from the segment-based record; the record after EOF has no
        // effect.
        assertEquals(0x10004, image.maxAddress)
        // Unwritten bytes inside the image read as 0xFF.
        assertArrayEquals(bytes(0x0C, 0x94, 0xFF, 0xFF, 0x11), image.data.copyOfRange(0, 5))
        assertArrayEquals(bytes(0xFF, 0xFF, 0xAA, 0xFF, 0xBB), image.data.copyOfRange(0x10000, 0x10005))
    }

    @Test
    fun everyMalformedFileIsRefusedWithItsReason() {
        val good = hexRecord(0x0000, 0x00, 0x01)
        // Each raw string breaks one part of ":0100000001FE", which is the value of good: for
        // example, a declared length of 2 with only one data byte, or checksum FF instead of FE.
        val cases = mapOf(
            "0100000001FE" to "нет ':'",
            ":00000001" to "слишком короткая",
            good + "0" to "нечётное число символов",
            ":0100000G01FE" to "недопустимый символ",
            ":0200000001FD" to "неверная длина записи",
            ":0100000001FF" to "контрольной суммы",
            hexRecord(0x0000, 0x07) to "неизвестный тип записи 7",
            hexRecord(0x8000, 0x00, 0x01) to "вне flash",
            hexRecord(0x0000, 0x04, 0x80, 0x00) + "\n" + good to "вне flash",
            hexRecord(0x0000, 0x01) to "пуст",
        )
        // fail throws an AssertionError, which the ParseException catch does not swallow, so an
        // accepted case fails the test.
        for ((text, reason) in cases) {
            try {
                IntelHex.parse(text, AvrPart.ATMEGA328P.flashSize)
                fail("принят: $text")
            } catch (e: IntelHex.ParseException) {
                assertTrue("$text: ${e.message}", e.message!!.contains(reason))
            }
        }
    }

    @Test
    fun partIsFoundBySignatureBytes() {
        assertEquals(AvrPart.ATMEGA328P, AvrPart.bySignature(intArrayOf(0x1E, 0x95, 0x0F)))
        // байты со знаком, как из ByteArray
        assertEquals(AvrPart.ATMEGA128, AvrPart.bySignature(intArrayOf(0x1E, 0x97.toByte().toInt(), 0x02)))
        // An all-0xFF signature and a two-byte array both match no part.
        assertNull(AvrPart.bySignature(intArrayOf(0xFF, 0xFF, 0xFF)))
        assertNull(AvrPart.bySignature(intArrayOf(0x1E, 0x95)))
    }
}

fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

/** Запись Intel HEX с верной контрольной суммой. */
fun hexRecord(address: Int, type: Int, vararg data: Int): String {
    val body = intArrayOf(data.size, address shr 8, address and 0xFF, type) + data
    // This is the two's complement of the byte sum: hexRecord(0, 0x00, 0x01) has the body 01 00 00
    // 00 01, sum 2, checksum 0xFE.
    val sum = (0x100 - body.sum() and 0xFF) and 0xFF
    return ":" + (body + sum).joinToString("") { "%02X".format(it and 0xFF) }
}
