/*
 * Runs the wrapped action only when UsbAsp.matches accepts the device and ignores every other
 * device.
 */
package ru.obvitix.flasher

import android.hardware.usb.UsbDevice

/** Вызывает action только для устройств USBasp. */
class MatchingDeviceAction(
    private val action: UsbDevice.() -> Unit,
) : (UsbDevice) -> Unit {

    override fun invoke(device: UsbDevice) {
        if (UsbAsp.matches(device)) {
            action(device)
        }
    }
}
