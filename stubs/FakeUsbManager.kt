// Stand-in for the system's USB host service: Robolectric's ShadowUsbManager keeps devices and
// permissions, this adds the connections of the plugged-in stand-ins and a permission dialog that
// the user answers with OK.
package ru.obvitix.flasher.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class FakeUsbManager : ShadowUsbManager() {

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (hasPermission(device)) FakeUsbDevice.pluggedIn(device)?.Connection() else null

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }
}
