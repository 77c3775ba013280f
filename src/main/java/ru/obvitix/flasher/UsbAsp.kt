/*
 * Drives a USBasp programmer through vendor control transfers. open claims interface 0 and keeps
 * the connection in conn, and every later request goes through transfer, which throws once conn is
 * null. close can therefore be called from another thread and ends a running job at its next
 * request. isp wraps single four-byte chip commands, while flash and EEPROM transfers go through
 * blocks, which sends 200-byte requests, each preceded by SETLONGADDRESS and followed by a
 * progress call.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * Программатор USBasp: vendor control-запросы по нулевому эндпоинту.
 * Аргумент из 4 байт c0..c3 передаётся как value = c1:c0, index = c3:c2.
 */
class UsbAsp(private val manager: UsbManager, private val device: UsbDevice) {

    /**
     * Volatile so that a close on the UI thread is seen by the worker's next transfer.
     */
    @Volatile
    private var conn: UsbDeviceConnection? = null

    fun open() {
        if (conn != null) return
        val c = manager.openDevice(device) ?: throw FlashException("Не удалось открыть USB-устройство (нет разрешения?)")
        if (!c.claimInterface(device.getInterface(0), true)) {
            // Closed here so that a failed claim does not leave the connection open.
            c.close()
            throw FlashException("Не удалось занять USB-интерфейс программатора")
        }
        conn = c
    }

    /** Отпускает чип (DISCONNECT) и закрывает устройство; можно вызывать из другого потока. */
    fun close() {
        val c = conn ?: return
        // Cleared before any request, so concurrent transfers fail at once; DISCONNECT and release
        // errors, as on an unplugged device, are swallowed so the connection still closes.
        conn = null
        runCatching { c.controlTransfer(IN, FUNC_DISCONNECT, 0, 0, null, 0, TIMEOUT) }
        runCatching { c.releaseInterface(device.getInterface(0)) }
        c.close()
    }

    /** Вход в режим программирования: частота SCK (0 — авто), CONNECT, ENABLEPROG. */
    fun begin(sck: Int) {
        val r = ByteArray(1)
        // Only a one-byte nonzero reply rejects the SCK value; a reply of any other length passes.
        if (transfer(IN, FUNC_SETISPSCK, sck and 0xFF, 0, r) == 1 && r[0].toInt() != 0) {
            throw FlashException("Программатор не принял частоту SCK ($sck)")
        }
        transfer(IN, FUNC_CONNECT, 0, 0, null)
        r[0] = 1
        // Requires exactly one reply byte, and that byte must be zero.
        if (transfer(IN, FUNC_ENABLEPROG, 0, 0, r) != 1 || r[0].toInt() != 0) {
            throw FlashException(
                "Чип не отвечает.\n" +
                "Проверьте подключение программатора к плате и питание платы.")
        }
    }

    /**
     * Sends the command with c2 = 0, 1, 2 and keeps reply byte 3 of each, masked to 0..255.
     */
    fun readSignature(): IntArray = IntArray(3) { i -> isp(0x30, 0x00, i, 0x00)[3].toInt() and 0xFF }

    /** Chip erase; затем пауза и повторный вход в режим программирования. */
    fun chipErase(part: AvrPart, sck: Int) {
        isp(0xAC, 0x80, 0x00, 0x00)
        Thread.sleep(part.chipEraseDelayMs.toLong())
        begin(sck)
    }

    /** Пишет образ постранично; хвост последней страницы дополняется 0xFF. */
    fun writeFlash(image: ByteArray, part: AvrPart, progress: (Int, Int) -> Unit) {
        val pageSize = part.flashPageSize
        // Rounds up to whole pages: a 5-byte image with 256-byte pages gives total 256, with bytes
        // 5..255 set to 0xFF.
        val total = (image.size + pageSize - 1) / pageSize * pageSize
        val data = image.copyOf(total).also { it.fill(0xFF.toByte(), image.size) }
        blocks(total, progress) { addr, n ->
            var flags = 0
            if (addr == 0) flags = flags or FLAG_FIRST
            // For total 256 the blocks are 0..199 (FIRST) and 200..255 (LAST, since 200 + 56 =
            // 256); a single block gets both flags.
            if (addr + n == total) flags = flags or FLAG_LAST
            // Low byte: the page size's low byte. High byte: flags in bits 0..1 and the page
            // size's upper bits from bit 4. So a first block with 256-byte pages gets 0x1100.
            val index = (pageSize and 0xFF) or ((flags or ((pageSize shr 8) shl 4)) shl 8)
            // Only the low 16 bits of the address go in value; setLongAddress has already sent the
            // full address.
            if (transfer(OUT, FUNC_WRITEFLASH, addr and 0xFFFF, index, data.copyOfRange(addr, addr + n)) != n) {
                throw FlashException("Ошибка записи flash по адресу 0x%X".format(addr))
            }
        }
    }

    fun readFlash(size: Int, progress: (Int, Int) -> Unit): ByteArray {
        val out = ByteArray(size)
        blocks(size, progress) { addr, n ->
            val block = ByteArray(n)
            if (transfer(IN, FUNC_READFLASH, addr and 0xFFFF, 0, block) != n) {
                throw FlashException("Ошибка чтения flash по адресу 0x%X".format(addr))
            }
            block.copyInto(out, addr)
        }
        return out
    }

    /** Заполняет всю EEPROM значением 0xFF. */
    fun fillEeprom(part: AvrPart, progress: (Int, Int) -> Unit) =
        blocks(part.eepromSize, progress) { addr, n ->
            if (transfer(OUT, FUNC_WRITEEEPROM, addr, 0, ByteArray(n) { 0xFF.toByte() }) != n) {
                // Unlike the flash paths, value here carries the address unmasked.
                throw FlashException("Ошибка записи EEPROM по адресу 0x%X".format(addr))
            }
        }

    /** Делит [total] байт на блоки по [BLOCK]; перед каждым — SETLONGADDRESS, после — прогресс. */
    private inline fun blocks(total: Int, progress: (Int, Int) -> Unit, block: (addr: Int, n: Int) -> Unit) {
        // A total of 450 gives blocks of 200, 200 and 50, with progress (200,450), (400,450),
        // (450,450); a total of 0 sends nothing and reports nothing.
        var addr = 0
        while (addr < total) {
            val n = minOf(BLOCK, total - addr)
            setLongAddress(addr)
            block(addr, n)
            addr += n
            progress(addr, total)
        }
    }

    // ---- Низкоуровневый обмен ------------------------------------------------------------

    /** Четыре байта ISP-команды; возвращает четыре байта ответа чипа. */
    private fun isp(c0: Int, c1: Int, c2: Int, c3: Int): ByteArray {
        val r = ByteArray(4)
        // Anything other than a four-byte reply is an error.
        if (transfer(IN, FUNC_TRANSMIT, (c1 shl 8) or c0, (c3 shl 8) or c2, r) != 4) {
            throw FlashException("Программатор не ответил на команду чипу")
        }
        return r
    }

    /** Дальше программатор сам ведёт адрес, начиная с [addr] (32 бита, little-endian). */
    private fun setLongAddress(addr: Int) {
        val r = ByteArray(4)
        // The reply is not checked.
        transfer(IN, FUNC_SETLONGADDRESS, addr and 0xFFFF, (addr ushr 16) and 0xFFFF, r)
    }

    /** Отрицательный результат (устройство закрыто или отключено) — ошибка. */
    private fun transfer(type: Int, request: Int, value: Int, index: Int, data: ByteArray?): Int {
        val c = conn ?: throw FlashException("USB не открыт")
        val n = c.controlTransfer(type, request, value, index, data, data?.size ?: 0, TIMEOUT)
        if (n < 0) throw FlashException("Ошибка обмена с программатором (USB). Устройство отключено?")
        return n
    }

    companion object {
        private const val VID = 0x16C0
        private const val PID = 0x05DC

        fun matches(d: UsbDevice): Boolean = d.vendorId == VID && d.productId == PID

        /**
         * Vendor request-type bytes: device-to-host for IN, host-to-device for OUT.
         */
        private const val IN = 0xC0
        private const val OUT = 0x40
        private const val TIMEOUT = 5000

        /** Больше 200 байт за запрос USBasp не принимает. */
        private const val BLOCK = 200

        private const val FUNC_CONNECT = 1
        private const val FUNC_DISCONNECT = 2
        private const val FUNC_TRANSMIT = 3
        private const val FUNC_READFLASH = 4
        private const val FUNC_ENABLEPROG = 5
        private const val FUNC_WRITEFLASH = 6
        private const val FUNC_WRITEEEPROM = 8
        private const val FUNC_SETLONGADDRESS = 9
        private const val FUNC_SETISPSCK = 10

        private const val FLAG_FIRST = 1
        private const val FLAG_LAST = 2
    }
}
