/*
 * Drives a CP210x USB–UART bridge through the Android USB host API as a UsbSerial. open claims
 * interface portIndex and takes its bulk IN endpoint for reads and a bulk OUT endpoint for writes.
 * It then configures the UART with vendor control requests in a fixed order: enable, DTR/RTS off,
 * flow control off, 8N1, and baud rate. conn, readEp and writeEp are set by open and cleared by
 * close or by a failed open. read, write and setBaudRate need a successful open first, and
 * otherwise throw FlashException.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

/**
 * CP210x — мосты Silicon Labs USB–UART. Используется только [portIndex]-й
 * vendor-specific интерфейс (claim только одного интерфейса); настройка порта
 * идёт через vendor control-запросы, данные — через пару bulk-эндпоинтов.
 */
class Cp21xxSerial(private val manager: UsbManager, private val device: UsbDevice) : UsbSerial {

    /**
     * Never changed here, so it stays 0. It serves both as the claimed interface number and as
     * wIndex in every control request.
     */
    private var portIndex = 0

    private var conn: UsbDeviceConnection? = null
    private var readEp: UsbEndpoint? = null
    private var writeEp: UsbEndpoint? = null

    /**
     * True only after open has fully succeeded, because conn is assigned after the endpoints are
     * found and is cleared again if any later step fails.
     */
    override val isOpen get() = conn != null

    override fun open(baud: Int) {
        // A second open on an already open port does nothing, so a different baud value passed
        // here is ignored.
        if (conn != null) return
        val c = manager.openDevice(device) ?: throw FlashException("Не удалось открыть USB-устройство (нет разрешения?)")
        try {
            val intf = device.getInterface(portIndex)
            if (!c.claimInterface(intf, true)) throw FlashException("Не удалось занять USB-интерфейс $portIndex")
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                // Any bulk endpoint that is not IN becomes writeEp. If there are several of a
                // direction, the last one in index order wins.
                if (ep.direction == UsbConstants.USB_DIR_IN) readEp = ep else writeEp = ep
            }
            if (readEp == null || writeEp == null) throw FlashException("У переходника не найдены USB-эндпоинты данных")
            // conn must be set before the ctrlOut calls below, because ctrlOut reads the
            // connection from conn and would otherwise throw "USB не открыт".
            conn = c
            // Включить UART, снять DTR/RTS, без flow control, 8N1:
            ctrlOut("включение UART", REQ_IFC_ENABLE, UART_ENABLE)
            ctrlOut("линии DTR/RTS", REQ_SET_MHS, MHS_DTR_RTS_OFF)
            // This request carries 16 zero bytes, so ctrlOut requires exactly 16 bytes to be
            // reported as sent.
            ctrlOut("отключение flow control", REQ_SET_FLOW, 0, ByteArray(16))
            ctrlOut("режим 8N1", REQ_SET_LINE_CTL, LINE_CTL_8N1)
            setBaudRate(baud)
        } catch (e: Exception) {
            // Any failure resets the state so isOpen stays false and the connection is closed,
            // then the original exception is rethrown.
            conn = null
            readEp = null; writeEp = null
            try { c.close() } catch (_: Exception) {}
            throw e
        }
    }

    override fun close() {
        val c = conn ?: return
        // 0x41 is host-to-device, vendor type, interface recipient. Errors from purge, disable and
        // release are swallowed so the connection is still closed and the fields cleared.
        try { c.controlTransfer(0x41, REQ_PURGE, PURGE_ALL, portIndex, null, 0, CTRL_TIMEOUT) } catch (_: Exception) {}
        try { c.controlTransfer(0x41, REQ_IFC_ENABLE, UART_DISABLE, portIndex, null, 0, CTRL_TIMEOUT) } catch (_: Exception) {}
        try { c.releaseInterface(device.getInterface(portIndex)) } catch (_: Exception) {}
        c.close()
        conn = null
        readEp = null
        writeEp = null
    }

    /** Проверяет *фактически переданное* количество байт, а не только `actual >= 0`. */
    private fun ctrlOut(what: String, request: Int, value: Int, data: ByteArray? = null) {
        val c = conn ?: throw FlashException("USB не открыт")
        val sent = c.controlTransfer(0x41, request, value, portIndex, data, data?.size ?: 0, CTRL_TIMEOUT)
        val expected = data?.size ?: 0
        // Requests without data accept any non-negative result. Requests with data must report
        // exactly data.size bytes.
        if (sent < 0 || (expected > 0 && sent != expected)) {
            throw FlashException("Ошибка инициализации переходника: $what")
        }
    }

    override fun setBaudRate(baud: Int) {
        // The rate is sent as 4 little-endian bytes, e.g. 115200 = 0x0001C200 goes out as 00 C2 01
        // 00.
        val v = byteArrayOf(
            (baud and 0xFF).toByte(),
            ((baud shr 8) and 0xFF).toByte(),
            ((baud shr 16) and 0xFF).toByte(),
            ((baud shr 24) and 0xFF).toByte(),
        )
        ctrlOut("скорость $baud", REQ_SET_BAUDRATE, 0, v)
    }

    override fun write(data: ByteArray, offset: Int, length: Int, timeoutMs: Int) {
        val c = conn ?: throw FlashException("USB не открыт")
        val ep = writeEp ?: throw FlashException("USB не открыт")
        var sent = 0
        while (sent < length) {
            // Sends at most 4096 bytes per bulk transfer, e.g. 10000 bytes go as 4096, 4096 and
            // 1808 when each call transfers its full chunk.
            val n = c.bulkTransfer(ep, data, offset + sent, minOf(length - sent, 4096), timeoutMs)
            // A zero or negative result throws at once, so a timeout and a failure look the same
            // here.
            if (n <= 0) throw FlashException("Ошибка записи в переходник (USB)")
            sent += n
        }
    }

    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        val c = conn ?: throw FlashException("USB не открыт")
        val ep = readEp ?: throw FlashException("USB не открыт")
        // A non-negative result is returned as is, up to buf.size bytes.
        val n = c.bulkTransfer(ep, buf, buf.size, timeoutMs)
        if (n < 0) {
            // Ошибка чтения: опрос статуса модема отличает тайм-аут от отключения
            val status = ByteArray(1)
            // 0xC1 is device-to-host, vendor, interface. If this one-byte status read also fails,
            // the device is treated as gone; otherwise the failed read counts as a timeout and
            // returns 0.
            if (c.controlTransfer(0xC1, REQ_GET_MDMSTS, 0, portIndex, status, 1, CTRL_TIMEOUT) < 0) {
                throw FlashException("USB-переходник отключён")
            }
            return 0
        }
        return n
    }

    companion object {
        /**
         * Timeout in milliseconds for every control transfer.
         */
        private const val CTRL_TIMEOUT = 5000

        private const val REQ_IFC_ENABLE = 0x00
        private const val REQ_SET_LINE_CTL = 0x03
        private const val REQ_SET_MHS = 0x07
        private const val REQ_SET_FLOW = 0x13
        private const val REQ_GET_MDMSTS = 0x08
        private const val REQ_SET_BAUDRATE = 0x1E
        private const val REQ_PURGE = 0x12

        private const val UART_ENABLE = 0x0001
        private const val UART_DISABLE = 0x0000
        private const val MHS_DTR_RTS_OFF = 0x0300
        private const val LINE_CTL_8N1 = 0x0800  // stop=0, parity=00, data-bits=8, break=0
        private const val PURGE_ALL = 0x000F

        private val IDS = setOf(
            0x10C4 to 0xEA60, // Silicon Labs CP210x
        )

        /**
         * Compares the device's (vendorId, productId) pair against IDS.
         */
        fun matches(d: UsbDevice) = (d.vendorId to d.productId) in IDS
    }
}
