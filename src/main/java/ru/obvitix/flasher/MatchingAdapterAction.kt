package ru.obvitix.flasher

import android.hardware.usb.UsbDevice

/** Вызывает action только для поддерживаемых последовательных адаптеров. */
class MatchingAdapterAction(
    private val action: UsbDevice.() -> Unit,
) : (UsbDevice) -> Unit {

    /**
     * Other devices are skipped silently; action receives the device as receiver.
     */
    override fun invoke(device: UsbDevice) {
        if (SerialAdapters.matches(device)) {
            action(device)
        }
    }
}
