/*
 * Drives a CH34x USB-to-serial adapter through the Android USB host API as a UsbSerial. open
 * claims every interface, takes bulk endpoints from the last interface, runs a fixed vendor
 * control-transfer init sequence and then applies the requested baud rate. conn, readEp and
 * writeEp are shared by every transfer helper, and an open port is recognised only by conn being
 * non-null. DTR/RTS levels live in fields so that both initialize and setDtrRts send the same
 * modem-control word. close releases everything and clears state, so open can run again
 * afterwards.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

/**
 * Последовательный порт через USB-переходники CH34x.
 */
class Ch34xSerial(
    private val manager: UsbManager,
    private val device: UsbDevice,
) : UsbSerial {

    /**
     * Non-null only while the port is usable; out, inb, read and write all check it first.
     */
    private var conn: UsbDeviceConnection? = null
    private var readEp: UsbEndpoint? = null
    private var writeEp: UsbEndpoint? = null

    // Запомненные состояния линий
    private var dtr = false
    private var rts = false

    companion object {
        /**
         * A device matches only by an exact vendor/product pair found in IDS.
         */
        fun matches(d: UsbDevice): Boolean = (d.vendorId to d.productId) in IDS

        private val IDS = setOf(
            0x1A86 to 0x7523,
            0x1A86 to 0x5523,
            0x1A86 to 0x7522,
            0x4348 to 0x5523,
            0x9986 to 0x7523,
            0x2184 to 0x0057,
        )

        /**
         * Timeout in milliseconds for every control transfer.
         */
        private const val CTRL_TIMEOUT = 5000

        // Запросы драйвера CH34x (используемые подмножества)
        private const val REQ_WRITE_REG = 0x9A
        private const val REQ_MODEM_CTRL = 0xA4
        private const val REQ_READ_REG = 0x95
        private const val REQ_SERIAL_INIT = 0xA1
        private const val REQ_READ_VERSION = 0x5F

        // Маски битов регистров
        private const val MCR_DTR = 1 shl 5
        private const val MCR_RTS = 1 shl 6
        private const val LCR_ENABLE_RX = 0x80
        private const val LCR_ENABLE_TX = 0x40
        private const val LCR_CS8 = 0x03
    }

    override val isOpen: Boolean get() = conn != null

    override fun open(baud: Int) {
        // A second open is a no-op, so a different baud passed here is ignored; use setBaudRate
        // instead.
        if (conn != null) return
        val c = manager.openDevice(device) ?: throw FlashException("Не удалось открыть USB-устройство (нет разрешения?)")
        try {
            // Занимаем все интерфейсы устройства.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                // force = true detaches any kernel driver bound to the interface.
                if (!c.claimInterface(intf, true)) {
                    throw FlashException("Не удалось занять USB-интерфейс $i")
                }
            }
            // bulk-эндпоинты последнего интерфейса
            val intf = device.getInterface(device.interfaceCount - 1)
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // Every bulk endpoint that is not IN becomes the write endpoint, so a later
                    // OUT endpoint replaces an earlier one.
                    if (ep.direction == UsbConstants.USB_DIR_IN) readEp = ep else writeEp = ep
                }
            }
            if (readEp == null || writeEp == null) throw FlashException("У переходника не найдены USB-эндпоинты данных")
            // Assigned before initialize because out and inb read conn.
            conn = c
            initialize()
            setBaudRate(baud)
        } catch (e: Exception) {
            // Clearing conn makes read and write fail fast even though readEp and writeEp stay
            // set.
            conn = null
            runCatching { c.close() }
            throw e
        }
    }

    override fun close() {
        val c = conn ?: return
        // Release errors are ignored so the connection is still closed and the fields reset.
        runCatching {
            for (i in 0 until device.interfaceCount) c.releaseInterface(device.getInterface(i))
        }
        c.close()
        conn = null
        readEp = null
        writeEp = null
    }

    // ---- Низкоуровневые control transfer'ы --------------------------------------------

    private fun out(request: Int, value: Int, index: Int): Int {
        // Returns the controlTransfer result: the byte count, or a negative value on failure,
        // which callers check with < 0.
        val c = conn ?: throw FlashException("USB не открыт")
        // 0x40: vendor-запрос, host -> device
        return c.controlTransfer(0x40, request, value, index, null, 0, CTRL_TIMEOUT)
    }

    private fun inb(request: Int, value: Int, index: Int, buf: ByteArray): Int {
        val c = conn ?: throw FlashException("USB не открыт")
        // 0xC0: vendor-запрос, device -> host
        return c.controlTransfer(0xC0, request, value, index, buf, buf.size, CTRL_TIMEOUT)
    }

    /**
     * Expects exactly 2 reply bytes; an expect entry below zero leaves that byte unchecked.
     */
    private fun checkState(msg: String, request: Int, value: Int, expect: IntArray) {
        val buf = ByteArray(2)
        val nBytes = inb(request, value, 0, buf)
        if (nBytes != 2) throw FlashException("Ошибка инициализации переходника: $msg (ответ $nBytes байт)")
        for (i in expect.indices) {
            val exp = expect[i]
            if (exp < 0) continue // байт без контроля
            if ((buf[i].toInt() and 0xFF) != exp) {
                throw FlashException("Ошибка инициализации переходника: $msg (байт $i = ${buf[i]})")
            }
        }
    }

    private fun initialize() {
        // Only the second version byte must be zero.
        checkState("чтение версии", REQ_READ_VERSION, 0x0000, intArrayOf(-1, 0x00))
        if (out(REQ_SERIAL_INIT, 0x0000, 0x0000) < 0) {
            throw FlashException("Ошибка инициализации переходника (init)")
        }
        // Init temporarily uses 9600; open overrides it right after initialize returns.
        setBaudRate(9600)
        checkState("чтение LCR", REQ_READ_REG, 0x2518, intArrayOf(-1, 0x00))
        if (out(REQ_WRITE_REG, 0x2518, 0x00C3) < 0) {
            throw FlashException("Ошибка инициализации переходника (LCR)")
        }
        checkState("чтение статуса", REQ_READ_REG, 0x0706, intArrayOf(-1, -1))
        if (out(REQ_SERIAL_INIT, 0x501F, 0xD90A) < 0) {
            throw FlashException("Ошибка инициализации переходника (magic)")
        }
        setBaudRate(9600)
        // Sends the stored DTR/RTS state, which is both off on a fresh instance.
        writeModemControl()
        checkState("чтение статуса", REQ_READ_REG, 0x0706, intArrayOf(-1, -1))
    }

    /**
     * Worked example for 115200: base = 1532620800 / 115200 = 13304, which fits, so d = 3 and
     * factor = 0x10000 − 13304 = 0xCC08, giving a = 0xCC83 and b = 0x08. For 9600, base 159648 is
     * too large, so one shift gives f = 19956 and d = 2.
     */
    override fun setBaudRate(baud: Int) {
        val factor: Long
        val divisor: Long
        if (baud == 921600) {
            factor = 0xF300L
            divisor = 0x07
        } else {
            val base = 1532620800L / baud
            var f = base
            var d = 3L
            // Each step divides by 8 and lowers the divisor, at most three times; if the value
            // still exceeds 0xFFF0, the rate is rejected.
            while (f > 0xFFF0 && d > 0) {
                f = f shr 3
                d--
            }
            if (f > 0xFFF0) throw FlashException("Скорость $baud не поддерживается")
            factor = 0x10000L - f
            divisor = d
        }
        // a packs the high byte of factor, the 0x80 flag and the divisor in the low bits; b
        // carries the low byte.
        val a = ((factor and 0xFF00) or 0x80L or divisor).toInt()
        val b = (factor and 0x00FF).toInt()
        if (out(REQ_WRITE_REG, 0x1312, a) < 0) throw FlashException("Не удалось установить скорость $baud (1)")
        if (out(REQ_WRITE_REG, 0x0F2C, b) < 0) throw FlashException("Не удалось установить скорость $baud (2)")
    }

    // ---- Линии DTR/RTS ------------------------------------------------------------------

    /** Задаёт линии DTR/RTS. */
    fun setDtrRts(dtr: Boolean, rts: Boolean) {
        // Stored first so that a later writeModemControl call, for example from initialize,
        // resends the same levels.
        this.dtr = dtr
        this.rts = rts
        writeModemControl()
    }

    private fun writeModemControl() {
        // Активные линии передаются сброшенными битами.
        var bits = 0xFFFF
        // Example: DTR on with RTS off clears bit 5, sending 0xFFDF.
        if (dtr) bits = bits and MCR_DTR.inv()
        if (rts) bits = bits and MCR_RTS.inv()
        if (out(REQ_MODEM_CTRL, bits and 0xFFFF, 0x0000) < 0) throw FlashException("Ошибка управления линиями DTR/RTS")
    }

    // ---- Ввод-вывод потока --------------------------------------------------------------

    override fun write(data: ByteArray, offset: Int, length: Int, timeoutMs: Int) {
        val c = conn ?: throw FlashException("USB не открыт")
        val ep = writeEp ?: throw FlashException("USB не открыт")
        var pos = offset
        var remaining = length
        // Large writes go out in slices of at most 4096 bytes; a partial transfer advances pos by
        // the count actually sent.
        val chunk = 4096
        while (remaining > 0) {
            val n = c.bulkTransfer(ep, data, pos, minOf(remaining, chunk), timeoutMs)
            // Any zero or negative transfer aborts the whole write with no partial-count result.
            if (n <= 0) throw FlashException("Ошибка записи в переходник (USB)")
            pos += n
            remaining -= n
        }
    }

    /**
     * Returns the byte count read, or 0 when no data arrived before the timeout.
     */
    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        val c = conn ?: throw FlashException("USB не открыт")
        val ep = readEp ?: throw FlashException("USB не открыт")
        val n = c.bulkTransfer(ep, buf, buf.size, timeoutMs)
        // A negative bulk result is ambiguous, so a status control request tells a dead device
        // from a timeout.
        if (n < 0) {
            // Если переходник не отвечает и на control-запрос — он отключён.
            if (inb(REQ_READ_REG, 0x0706, 0x0000, ByteArray(2)) < 0) {
                throw FlashException("USB-переходник отключён")
            }
            // The device still answers, so this is treated as an empty read rather than an error.
            return 0
        }
        return n
    }
}
