/*
 * Tests the USBasp driver and Flasher against a fake ATmega128 that keeps its own flash. Each
 * UsbAsp is opened on a plugged-in fake, and then the test calls begin, erase, write, read or a
 * full flash.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obvitix.flasher.stubs.FakeUsbAsp

@RunWith(RobolectricTestRunner::class)
class UsbAspTest {

    private val part = AvrPart.ATMEGA128
    private val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    private fun plugged(chipAnswers: Boolean = true) =
        FakeUsbAsp(part.signature, part.flashSize, part.eepromSize, chipAnswers).also { it.plugIn() }

    @Test
    fun imageAbove64KiBReadsBackWhole() {
        val usb = UsbAsp(manager, plugged().device).apply { open() }
        // The term it shr 16 makes each byte past 64 KiB differ by one from the byte 65536 below
        // it, so a read-back whose address wrapped would not match.
        val image = ByteArray(70_000) { (it * 31 + (it shr 16)).toByte() }
        usb.begin(0)
        usb.chipErase(part, 0)
        usb.writeFlash(image, part) { _, _ -> }
        // The expected read is 70,144 bytes: the image followed by 144 bytes that are still erased
        // (0xFF).
        val padded = image.copyOf(70_144).also { it.fill(0xFF.toByte(), image.size) }
        assertArrayEquals(padded, usb.readFlash(padded.size) { _, _ -> })
    }

    @Test
    fun chipThatDoesNotAnswerFails() {
        // This fake answers ENABLEPROG with 1 and never enters programming mode, so begin has to
        // throw.
        val usb = UsbAsp(manager, plugged(chipAnswers = false).device).apply { open() }
        assertThrows(FlashException::class.java) { usb.begin(0) }
    }

    @Test
    fun verifyNamesTheFirstDifferingAddress() {
        val chip = plugged()
        val usb = UsbAsp(manager, chip.device).apply { open() }
        // When the verify phase starts, byte 0x123 (inside the 1000 written bytes) is zeroed in
        // the fake's flash, so the read-back no longer matches what was written.
        val sink = object : Flasher.Sink {
            override fun log(text: String) {}
            // байт 0x123 «залип» после записи
            override fun phase(name: String, done: Int, total: Int) { if (name == "verify") chip.flash[0x123] = 0 }
        }
        val e = assertThrows(FlashException::class.java) { Flasher(sink).flash(usb, ByteArray(1000) { 0x5A }, part) }
        assertTrue(e.message, e.message!!.contains("0x123: записано 0x5A, прочитано 0x00"))
    }
}
