// Stand-in for a USB-serial adapter (CH34x or CP210x ids) with a Nextion display on its line.
// Control transfers succeed (IN ones read zeros) and are kept for the tests to read; bulk OUT
// bytes go to the display, whose answers come back on bulk IN. The display answers "connect" with
// its comok line, takes "whmi-wris size,baud,1" (or, when legacy, only "whmi-wri size,baud,0"),
// acks 0x05, then 0x05 after each 4096 bytes and after the last, and keeps what it received.
package ru.obvitix.flasher.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream

class FakeSerialAdapter(
    vendorId: Int,
    productId: Int,
    private val model: String = "NX4832T035_011R",
    private val flashSize: Long = 16L * 1024 * 1024,
    /** false: nothing is on the line. */
    private val displayAnswers: Boolean = true,
    /** true: older firmware that knows only whmi-wri. */
    private val legacy: Boolean = false,
    /** >0: after the first block the display asks (0x08) to go on from this offset. */
    private val resumeAt: Int = 0,
) : FakeUsbDevice(vendorId, productId, bulkIn(), bulkOut()) {

    class Control(val type: Int, val request: Int, val value: Int, val index: Int, val data: ByteArray?)

    val controls = ArrayList<Control>()
    val commands = ArrayList<String>()
    val received = ByteArrayOutputStream()

    private val toHost = ArrayDeque<Byte>()
    private val line = ByteArrayOutputStream()
    private var uploadSize = -1
    private var position = 0
    private var blockBytes = 0

    override fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val incoming = type and UsbConstants.USB_DIR_IN != 0
        if (incoming) buffer?.fill(0, 0, length)
        controls += Control(type, request, value, index, if (incoming) null else buffer?.copyOf(length))
        return length
    }

    override fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int = synchronized(this) {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            for (i in offset until offset + length) if (displayAnswers) fromHost(buffer[i])
            return length
        }
        if (toHost.isEmpty()) Thread.sleep(minOf(timeout, 10).toLong()) // a real read waits for its timeout
        var n = 0
        while (n < length && toHost.isNotEmpty()) buffer[offset + n++] = toHost.removeFirst()
        return n
    }

    private fun fromHost(b: Byte) {
        if (uploadSize >= 0) return uploadByte(b)
        line.write(b.toInt())
        val bytes = line.toByteArray()
        if (bytes.size < 3 || bytes.takeLast(3).any { it != END }) return
        line.reset()
        val cmd = String(bytes.filter { it != END }.toByteArray(), Charsets.US_ASCII)
        if (cmd.isNotEmpty()) command(cmd)
    }

    private fun command(cmd: String) {
        commands += cmd
        val upload = Regex(if (legacy) "whmi-wri (\\d+),(\\d+),0" else "whmi-wris (\\d+),(\\d+),1").matchEntire(cmd)
        when {
            cmd == "connect" -> reply("comok 1,30601-0,$model,52,61488,D264B8204F0E1828,$flashSize".toByteArray() + END + END + END)
            upload != null -> {
                uploadSize = upload.groupValues[1].toInt()
                position = 0
                blockBytes = 0
                reply(byteArrayOf(ACK))
            }
        }
    }

    private fun uploadByte(b: Byte) {
        received.write(b.toInt())
        position++
        blockBytes++
        val done = position == uploadSize
        if (done) uploadSize = -1
        if (blockBytes < BLOCK && !done) return
        if (resumeAt > 0 && position == BLOCK) {
            position = resumeAt
            reply(byteArrayOf(SKIP) + ByteArray(4) { (resumeAt shr (8 * it)).toByte() })
        } else {
            reply(byteArrayOf(ACK))
        }
        blockBytes = 0
    }

    private fun reply(bytes: ByteArray) = bytes.forEach { toHost.addLast(it) }

    private companion object {
        const val BLOCK = 4096
        const val END = 0xFF.toByte()
        const val ACK: Byte = 0x05
        const val SKIP: Byte = 0x08
    }
}
