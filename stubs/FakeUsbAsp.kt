// Stand-in for a USBasp programmer with an AVR chip on its ISP cable: it answers the USBasp vendor
// requests from the chip's own signature, flash and EEPROM (erased = 0xFF). Flash programming can
// only clear bits, as on the chip, so a write without a chip erase shows in the read-back.
package ru.obvitix.flasher.stubs

class FakeUsbAsp(
    private val signature: IntArray,
    flashSize: Int,
    eepromSize: Int,
    /** false: no chip answers on the ISP lines. */
    private val chipAnswers: Boolean = true,
) : FakeUsbDevice(0x16C0, 0x05DC) {

    val flash = ByteArray(flashSize) { 0xFF.toByte() }
    val eeprom = ByteArray(eepromSize) { 0xFF.toByte() }

    private var programming = false
    private var longAddress = -1

    override fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int {
        val arg = value or (index shl 16)
        return when (request) {
            CONNECT -> 0
            DISCONNECT -> { programming = false; 0 }
            SETISPSCK -> { buffer!![0] = 0; 1 }
            ENABLEPROG -> {
                programming = chipAnswers
                buffer!![0] = if (chipAnswers) 0 else 1
                1
            }
            TRANSMIT -> { transmit(arg, buffer!!); 4 }
            SETLONGADDRESS -> { longAddress = arg; 4 }
            READFLASH -> block(value, length) { a, i -> buffer!![i] = flash[a] }
            READEEPROM -> block(value, length) { a, i -> buffer!![i] = eeprom[a] }
            WRITEFLASH -> block(value, length) { a, i -> flash[a] = (flash[a].toInt() and buffer!![i].toInt()).toByte() }
            WRITEEEPROM -> block(value, length) { a, i -> eeprom[a] = buffer!![i] }
            else -> -1
        }
    }

    /** One ISP command; the chip answers only in programming mode. */
    private fun transmit(cmd: Int, answer: ByteArray) {
        answer.fill(0)
        if (!programming) return
        val c0 = cmd and 0xFF
        val c1 = (cmd shr 8) and 0xFF
        val c2 = (cmd shr 16) and 0xFF
        when {
            c0 == 0x30 && c2 < 3 -> answer[3] = signature[c2].toByte()
            c0 == 0xAC && c1 == 0x80 -> { flash.fill(0xFF.toByte()); programming = false }
        }
    }

    /** A read or write at the long address when one was set (then counted on), else at value. */
    private inline fun block(value: Int, length: Int, each: (Int, Int) -> Unit): Int {
        if (!programming) return -1
        val start = if (longAddress >= 0) longAddress else value
        for (i in 0 until length) each(start + i, i)
        if (longAddress >= 0) longAddress += length
        return length
    }

    private companion object {
        const val CONNECT = 1
        const val DISCONNECT = 2
        const val TRANSMIT = 3
        const val READFLASH = 4
        const val ENABLEPROG = 5
        const val WRITEFLASH = 6
        const val READEEPROM = 7
        const val WRITEEEPROM = 8
        const val SETLONGADDRESS = 9
        const val SETISPSCK = 10
    }
}
