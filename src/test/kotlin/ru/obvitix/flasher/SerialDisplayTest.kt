/*
 * Tests the serial path to a Nextion display through fake CH34x and CP210x adapters. Each test
 * plugs a fake in, opens it with SerialAdapters, then checks the control requests recorded by the
 * fake or runs NextionUploader's connect and upload against the fake display. Connect must come
 * first, because upload takes the info it returns.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obvitix.flasher.stubs.FakeSerialAdapter

@RunWith(RobolectricTestRunner::class)
class SerialDisplayTest {

    private val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
    /**
     * Collects the uploader's log lines so a test can look for a message. JUnit 4 makes a new
     * instance for each test, so the list starts empty every time.
     */
    private val log = ArrayList<String>()
    private val uploader = NextionUploader(object : NextionUploader.Sink {
        override fun log(text: String) { log += text }
        override fun progress(done: Int, total: Int) {}
    })

    /**
     * plugIn must come first: it registers the fake with the shadowed UsbManager, which is where
     * SerialAdapters.open finds the device.
     */
    private fun open(adapter: FakeSerialAdapter, baud: Int = 9600): UsbSerial {
        adapter.plugIn()
        return SerialAdapters.open(manager, adapter.device, baud)
    }

    @Test
    fun ch34xSetsBaudThroughFactorAndDivisorRegisters() {
        val adapter = FakeSerialAdapter(0x1A86, 0x7523)
        open(adapter, 115200)
        // Only the last two matching writes are compared, so earlier writes to the same registers
        // during setup do not matter.
        val baudWrites = adapter.controls.filter { it.request == 0x9A && it.value in setOf(0x1312, 0x0F2C) }
        assertEquals(listOf(0x1312 to 0xCC83, 0x0F2C to 0x08), baudWrites.takeLast(2).map { it.value to it.index })
    }

    @Test
    fun cp210xSendsBaudAsLittleEndianData() {
        val adapter = FakeSerialAdapter(0x10C4, 0xEA60)
        open(adapter, 115200)
        // 115200 is 0x0001C200, so the data stage holds those bytes lowest first.
        assertArrayEquals(bytes(0x00, 0xC2, 0x01, 0x00), adapter.controls.last { it.request == 0x1E }.data)
    }

    @Test
    fun silentLineFailsAfterEverySpeed() {
        // With displayAnswers false the fake drops every byte it is sent, so connect gets no comok
        // reply and has to fail.
        val serial = open(FakeSerialAdapter(0x1A86, 0x7523, displayAnswers = false))
        val e = assertThrows(FlashException::class.java) { uploader.connect(serial) }
        assertTrue(e.message!!.startsWith("Дисплей не отвечает"))
    }

    @Test
    fun tftThatCannotBeFirmwareIsRefused() {
        // The fake reports 0x2000 (8192) bytes of flash, which sets the upper limit for the files
        // below.
        val serial = open(FakeSerialAdapter(0x10C4, 0xEA60, flashSize = 0x2000))
        val info = uploader.connect(serial)
        // The header stores 0x1000 as 00 10 00 00. Setting its low byte to 1 makes it read 0x1001,
        // one more than the real file length.
        val wrongHeader = tft(0x1000).also { it[0x3C] = 1 }
        // The cases are 2048 bytes (too short), a header that disagrees with the length, and 12288
        // bytes, which is more than 8192 bytes of flash.
        for ((file, reason) in listOf(tft(0x800) to "слишком мал", wrongHeader to "размер в заголовке", tft(0x3000) to "больше флеш-памяти")) {
            val e = assertThrows(FlashException::class.java) { uploader.upload(serial, file, info, 115200) }
            assertTrue(e.message, e.message!!.contains(reason))
        }
    }

    @Test
    fun displayThatAsksToResumeGetsOnlyTheRest() {
        val adapter = FakeSerialAdapter(0x1A86, 0x7523, resumeAt = 3 * 4096)
        val serial = open(adapter)
        val file = tft(5 * 4096)
        uploader.upload(serial, file, uploader.connect(serial), 115200)
        // After the first 4096-byte block the fake asks to continue from 12288, so it receives
        // block 0 followed by blocks 3 and 4.
        assertArrayEquals(file.copyOf(4096) + file.copyOfRange(3 * 4096, file.size), adapter.received.toByteArray())
        assertTrue(log.any { it.startsWith("Дисплей пропустил совпадающую часть: 12 КБ") })
    }

    @Test
    fun olderDisplayIsUploadedWithWhmiWri() {
        // In legacy mode the fake accepts only the whmi-wri form; any whmi-wris command is logged
        // but not acknowledged.
        val adapter = FakeSerialAdapter(0x10C4, 0xEA60, legacy = true)
        val serial = open(adapter)
        val file = tft(6000)
        uploader.upload(serial, file, uploader.connect(serial), 115200)
        assertTrue(adapter.commands.contains("whmi-wri 6000,115200,0"))
        assertArrayEquals(file, adapter.received.toByteArray())
    }
}

/** Файл .tft заданного размера: длина в заголовке по смещению 0x3C. */
fun tft(size: Int) = ByteArray(size) { (it * 13).toByte() }.also { f ->
    for (i in 0..3) f[0x3C + i] = (size shr (8 * i)).toByte()
}
