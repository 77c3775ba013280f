/*
 * Chooses a serial driver for a USB-UART adapter by its vendor and product IDs, checking
 * Ch34xSerial before Cp21xxSerial, and opens it at the requested speed. Any other device raises a
 * FlashException that shows its IDs in hex.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Поддерживаемые USB-UART переходники: выбор драйвера по VID/PID. */
object SerialAdapters {

    fun matches(d: UsbDevice): Boolean = Ch34xSerial.matches(d) || Cp21xxSerial.matches(d)

    /** Открывает порт переходника на скорости [baud]. */
    fun open(manager: UsbManager, d: UsbDevice, baud: Int): UsbSerial {
        val serial: UsbSerial = when {
            Ch34xSerial.matches(d) -> Ch34xSerial(manager, d)
            Cp21xxSerial.matches(d) -> Cp21xxSerial(manager, d)
            else -> throw FlashException("Переходник %04X:%04X не поддерживается".format(d.vendorId, d.productId))
        }
        serial.open(baud)
        return serial
    }
}
