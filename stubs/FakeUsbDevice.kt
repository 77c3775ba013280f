// Stand-in for a USB device and its connection: Robolectric has no USB hardware. The subclasses
// answer the transfers from what they hold; plugIn/unplug add the device to the system's list and
// send the broadcasts that a real plug-in sends.
package ru.obvitix.flasher.stubs

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

abstract class FakeUsbDevice(vendorId: Int, productId: Int, vararg endpoints: UsbEndpoint) {

    val device: UsbDevice

    init {
        val intf = UsbInterface(0, 0, "fake", 0xFF, 0, 0).apply { setEndpoints(arrayOf<Parcelable>(*endpoints)) }
        val config = UsbConfiguration(1, "fake", 0x80, 50).apply { setInterfaces(arrayOf<Parcelable>(intf)) }
        device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(++count), vendorId, productId, 0xFF, 0, 0,
            "stub", javaClass.simpleName, "1.0", arrayOf(config), "0001", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }

    /** A control transfer on an open connection: the count moved, or -1. */
    protected abstract fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int

    /** A bulk transfer on an open connection: the count moved, or -1. */
    protected open fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int = -1

    /** An open connection; once closed, every transfer fails, as on a real device. */
    inner class Connection : UsbDeviceConnection(device) {
        @Volatile private var closed = false

        override fun claimInterface(intf: UsbInterface?, force: Boolean) = !closed
        override fun releaseInterface(intf: UsbInterface?) = !closed
        override fun close() { closed = true }

        override fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
            if (closed) -1 else synchronized(this@FakeUsbDevice) { control(type, request, value, index, buffer, length) }

        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
            if (closed) -1 else bulk(endpoint, buffer, offset, length, timeout)

        // Robolectric's own shadow takes this form otherwise.
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
            bulkTransfer(endpoint, buffer, 0, length, timeout)
    }

    fun plugIn(permission: Boolean = true) {
        plugged[device.deviceName] = this
        shadowManager().addOrUpdateUsbDevice(device, permission)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
    }

    fun unplug() {
        plugged.remove(device.deviceName)
        shadowManager().removeUsbDevice(device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    private fun broadcast(action: String) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    companion object {
        private var count = 0
        private val plugged = HashMap<String, FakeUsbDevice>()

        fun pluggedIn(device: UsbDevice): FakeUsbDevice? = plugged[device.deviceName]

        fun shadowManager(): FakeUsbManager =
            Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))

        fun bulkIn() = UsbEndpoint(0x82, 0x02, 64, 0)
        fun bulkOut() = UsbEndpoint(0x02, 0x02, 64, 0)
    }
}
