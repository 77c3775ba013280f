/*
 * Runs the app's single activity, which switches between a home menu, a board screen that drives a
 * USBasp programmer and a display screen that drives a USB-UART adapter. Click handlers pick
 * files, ask for confirmation and pass work to runJob, which runs one job at a time on a single
 * worker thread guarded by the busy flag. A job opens its device through openUsbAsp or openSerial,
 * and these store the device's close action in closeDevice. runJob's finally block, an abort from
 * the back button and onDestroy all close the device through that field. The activity is also the
 * sink for Flasher and NextionUploader, posting their log and progress calls to the UI thread,
 * while a broadcast receiver keeps the adapter badge current.
 */
package ru.obvitix.flasher

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * Единственный экран: главное меню, плата (USBasp) и дисплей (переходник USB-UART).
 * Работа идёт в одном рабочем потоке; вьюхи трогаются только в UI-потоке.
 */
class MainActivity : Activity(), Flasher.Sink, NextionUploader.Sink {

    private lateinit var usbManager: UsbManager
    private lateinit var homeView: View
    private lateinit var pcbView: View
    private lateinit var displayView: View
    private lateinit var adapterBadge: View
    private lateinit var badgeText: TextView
    private lateinit var hexPathText: TextView
    private lateinit var tftPathText: TextView
    private lateinit var baudSpinner: Spinner
    private lateinit var statusBanner: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView

    /**
     * One thread, so jobs never overlap; runJob's busy check also keeps a second job from being
     * queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Read and written only on the UI thread: set in runJob, cleared in the block that ends each
     * job, and read by onBackPressed.
     */
    private var busy = false

    /** Закрывает открытое сейчас USB-устройство (по окончании работы или при прерывании). */
    @Volatile
    private var closeDevice: (() -> Unit)? = null

    /**
     * Null until a file is chosen; flashBoard and flashDisplay then report a not-selected message
     * instead of starting a job.
     */
    private var hexUri: Uri? = null
    private var tftUri: Uri? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // На отказ в разрешении повторно не спрашиваем.
            refreshBadge(ask = intent.action != ACTION_USB_PERMISSION)
        }
    }

    /**
     * Views must be bound before show(homeView) at the end, because show calls refreshBadge, which
     * reads the visibility of pcbView and displayView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        usbManager = getSystemService(UsbManager::class.java)!!
        homeView = findViewById(R.id.homeView)!!
        pcbView = findViewById(R.id.pcbView)!!
        displayView = findViewById(R.id.displayView)!!
        adapterBadge = findViewById(R.id.adapterBadge)!!
        badgeText = findViewById(R.id.badgeText)!!
        hexPathText = findViewById(R.id.hexPathText)!!
        tftPathText = findViewById(R.id.tftPathText)!!
        baudSpinner = findViewById(R.id.baudSpinner)!!
        statusBanner = findViewById(R.id.statusBanner)!!
        progressBar = findViewById(R.id.progressBar)!!
        logText = findViewById(R.id.logText)!!
        logScroll = findViewById(R.id.logScroll)!!

        onClick(R.id.pcbMenuBtn) { show(pcbView) }
        onClick(R.id.displayMenuBtn) { show(displayView) }
        onClick(R.id.pickBtn) { pickFile(REQ_HEX) }
        // openUsbAsp runs inside the job lambda, so the device is opened on the worker thread and
        // a missing programmer becomes the job's error.
        onClick(R.id.probeBtn) { runJob { Flasher(this).probe(openUsbAsp()) } }
        onClick(R.id.flashMainBtn) { flashBoard(AvrPart.ATMEGA128) }
        onClick(R.id.flashPuaBtn) { flashBoard(AvrPart.ATMEGA328P) }
        onClick(R.id.eraseBtn) { eraseSettings() }
        onClick(R.id.wiringBtn) { showWiring() }
        onClick(R.id.pickTftBtn) { pickFile(REQ_TFT) }
        onClick(R.id.probeDisplayBtn) { runJob { probeDisplay() } }
        onClick(R.id.flashDisplayBtn) { flashDisplay() }
        onClick(R.id.clearLogBtn) { logText.text = "" }

        // The items are the Int values of CONNECT_BAUDS, which is why flashDisplay can cast
        // selectedItem to Int; 115200 is preselected by its index.
        baudSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, NextionUploader.CONNECT_BAUDS.toList())
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        baudSpinner.setSelection(NextionUploader.CONNECT_BAUDS.indexOf(115200))

        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // The receiver is not exported, so refreshBadge addresses the permission intent to this
        // package with setPackage.
        registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        setState(getString(R.string.ready), R.color.gray)
        show(homeView)
    }

    /**
     * Closing here makes a running job fail on its next USB call; shutdown keeps the executor from
     * taking new jobs.
     */
    override fun onDestroy() {
        unregisterReceiver(usbReceiver)
        closeDevice?.invoke()
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            // Confirming closes the device from the UI thread and shows home at once; runJob later
            // reports the job's own error.
            busy -> confirm(R.string.dlg_abort_title, getString(R.string.dlg_abort_msg), R.string.dlg_abort_yes) {
                // Закрытое устройство обрывает работу её же ошибкой.
                closeDevice?.invoke()
                show(homeView)
            }
            homeView.visibility != View.VISIBLE -> show(homeView)
            else -> super.onBackPressed()
        }
    }

    private fun onClick(id: Int, action: () -> Unit) =
        findViewById<View>(id)!!.setOnClickListener { action() }

    /**
     * Exactly one screen stays visible, and every switch re-checks the badge and may ask for USB
     * permission.
     */
    private fun show(screen: View) {
        for (v in listOf(homeView, pcbView, displayView)) v.visibility = if (v === screen) View.VISIBLE else View.GONE
        refreshBadge(ask = true)
    }

    // ---- USB ---------------------------------------------------------------------------------

    /** Первое подходящее устройство: USBasp на экране платы, переходник на экране дисплея. */
    private fun findDevice(programmer: Boolean): UsbDevice? {
        // pick keeps the first device it is called with and ignores later ones; the wrapping
        // action, chosen by the programmer flag, decides which devices reach it.
        var found: UsbDevice? = null
        val pick: UsbDevice.() -> Unit = { if (found == null) found = this }
        val action: (UsbDevice) -> Unit = if (programmer) MatchingDeviceAction(pick) else MatchingAdapterAction(pick)
        usbManager.deviceList.values.forEach(action)
        return found
    }

    /**
     * The badge is hidden on home and when a permitted device is found, so a visible badge means
     * the current screen cannot work yet.
     */
    private fun refreshBadge(ask: Boolean) {
        val programmer = pcbView.visibility == View.VISIBLE
        if (!programmer && displayView.visibility != View.VISIBLE) {
            adapterBadge.visibility = View.GONE
            return
        }
        adapterBadge.visibility = View.VISIBLE
        badgeText.setText(R.string.badge_checking)
        val device = findDevice(programmer)
        when {
            device == null -> badgeText.setText(if (programmer) R.string.badge_no_programmer else R.string.badge_no_adapter)
            !usbManager.hasPermission(device) -> {
                badgeText.setText(R.string.badge_no_permission)
                if (ask) {
                    val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
                    // The user's answer comes back as an ACTION_USB_PERMISSION broadcast to
                    // usbReceiver.
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
                }
            }
            else -> adapterBadge.visibility = View.GONE
        }
    }

    /**
     * closeDevice is set before open, so even a failed open leaves a close action; UsbAsp.close
     * does nothing while it holds no connection. The missing-device message reuses the badge
     * string.
     */
    private fun openUsbAsp(): UsbAsp {
        val device = findDevice(programmer = true) ?: throw FlashException(getString(R.string.badge_no_programmer))
        val usb = UsbAsp(usbManager, device)
        closeDevice = usb::close
        usb.open()
        return usb
    }

    /**
     * Opens at 9600 baud and registers the close action only after SerialAdapters.open returns.
     */
    private fun openSerial(): UsbSerial {
        val device = findDevice(programmer = false) ?: throw FlashException(getString(R.string.badge_no_adapter))
        return SerialAdapters.open(usbManager, device, 9600).also { closeDevice = it::close }
    }

    // ---- Файлы -------------------------------------------------------------------------------

    private fun pickFile(request: Int) {
        // Any MIME type is offered; only the request code tells onActivityResult which slot to
        // fill.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, request)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or a result without a Uri leaves the previous choice untouched.
        if (resultCode != RESULT_OK || uri == null) return
        val name = fileName(uri)
        when {
            requestCode == REQ_HEX -> {
                hexUri = uri
                hexPathText.text = name
            }
            // Only the display file is checked by extension, ignoring case: "panel.TFT" passes,
            // while "notes.txt" opens a dialog and tftUri keeps its old value.
            name.endsWith(".tft", ignoreCase = true) -> {
                tftUri = uri
                tftPathText.text = name
            }
            else -> AlertDialog.Builder(this)
                .setTitle(R.string.dlg_not_tft_title)
                .setMessage(getString(R.string.dlg_not_tft_msg, name))
                .setPositiveButton(R.string.dlg_ok, null)
                .show()
        }
    }

    /**
     * Prefers the provider's display name; with no cursor or no row it falls back to the last path
     * segment, then to the whole Uri string.
     */
    private fun fileName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: uri.toString()

    /**
     * Reads the whole file into memory; a null stream becomes a FlashException that names the
     * file.
     */
    private fun readFile(uri: Uri): ByteArray =
        contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FlashException("Не удалось прочитать ${fileName(uri)}")

    // ---- Работы ------------------------------------------------------------------------------

    private fun flashBoard(part: AvrPart) {
        val uri = hexUri ?: return fail(getString(R.string.hex_not_selected))
        confirm(R.string.dlg_flash_title, getString(R.string.dlg_flash_msg, fileName(uri), part.title), R.string.dlg_yes) {
            runJob {
                // Parsing against the chosen part's flash size comes before USB is opened, so a
                // malformed or oversized file fails without touching the board.
                val image = IntelHex.parse(String(readFile(uri), Charsets.US_ASCII), part.flashSize)
                val usb = openUsbAsp()
                val flasher = Flasher(this)
                val found = flasher.probe(usb).part
                // For example, an ATmega328P board with the ATmega128 button aborts here before
                // any write; a null part is shown as an unknown chip.
                if (found != part) {
                    throw FlashException("На плате ${found?.title ?: "неизвестный чип"}, а прошивка — для ${part.title}")
                }
                flasher.flash(usb, image.data, part)
            }
        }
    }

    private fun eraseSettings() =
        confirm(R.string.dlg_erase_title, getString(R.string.dlg_erase_msg), R.string.dlg_erase_yes) {
            runJob {
                val usb = openUsbAsp()
                val flasher = Flasher(this)
                val probe = flasher.probe(usb)
                // An unrecognised signature stops the job, with the signature in hex in the
                // message.
                val part = probe.part ?: throw FlashException("Неизвестный чип (${probe.signatureHex}) — стирание отменено")
                flasher.eraseSettings(usb, part)
            }
        }

    /**
     * Called inside runJob on the worker thread; log posts its text to the UI thread.
     */
    private fun probeDisplay() {
        val info = NextionUploader(this).connect(openSerial())
        log("Модель: ${info.model}, прошивка: ${info.firmware}, серийный номер: ${info.serial}, " +
            "флеш: ${info.flashSize} байт, скорость: ${info.baud}")
    }

    private fun flashDisplay() {
        val uri = tftUri ?: return fail(getString(R.string.tft_not_selected))
        // The speed is read before the dialog, so the speed shown in the confirmation is the one
        // passed to upload.
        val baud = baudSpinner.selectedItem as Int
        confirm(R.string.dlg_flash_tft_title, getString(R.string.dlg_flash_tft_msg, fileName(uri), baud), R.string.dlg_yes) {
            runJob {
                val tft = readFile(uri)
                val serial = openSerial()
                val uploader = NextionUploader(this)
                uploader.upload(serial, tft, uploader.connect(serial), baud)
            }
        }
    }

    private fun showWiring() {
        val image = ImageView(this).apply {
            setImageResource(R.drawable.wiring_diagram)
            adjustViewBounds = true
        }
        AlertDialog.Builder(this).setTitle(R.string.wiring_btn).setView(image).setPositiveButton(R.string.dlg_ok, null).show()
    }

    private fun confirm(title: Int, message: String, yes: Int, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> action() }
            .setNegativeButton(R.string.dlg_cancel, null)
            .show()
    }

    /** Запускает работу в рабочем потоке; ошибка — в журнал и в состояние, устройство закрывается. */
    private fun runJob(work: () -> Unit) {
        // A start while busy is dropped silently.
        if (busy) return
        busy = true
        setState("Выполняется…", R.color.blue)
        worker.execute {
            // Null means success; otherwise the exception message, or its toString when the
            // message is null.
            val error = try {
                work()
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            } finally {
                // Runs on success and failure alike; clearing the field keeps onDestroy and a
                // later abort from closing a finished device again.
                closeDevice?.invoke()
                closeDevice = null
            }
            runOnUiThread {
                busy = false
                // Leaves indeterminate mode in case the job ended during an indeterminate phase.
                progressBar.isIndeterminate = false
                if (error == null) setState("Готово", R.color.green) else fail(error)
            }
        }
    }

    private fun fail(message: String) {
        appendLog("Ошибка: $message")
        setState(message, R.color.red)
    }

    private fun setState(text: String, color: Int) {
        statusBanner.text = text
        statusBanner.setTextColor(getColor(color))
    }

    private fun appendLog(text: String) {
        logText.append(text + "\n")
        // The scroll is posted so it runs after the new text is laid out.
        logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    // ---- Sink'и Flasher и NextionUploader ----------------------------------------------------

    override fun log(text: String) = runOnUiThread { appendLog(text) }

    /**
     * The phase name is dropped; only the counts reach the bar.
     */
    override fun phase(name: String, done: Int, total: Int) = progress(done, total)

    /**
     * A negative total means indeterminate; (400, 900) shows 400 of 900; a total of 0 only turns
     * indeterminate off and keeps the old max and position.
     */
    override fun progress(done: Int, total: Int) = runOnUiThread {
        progressBar.isIndeterminate = total < 0
        if (total > 0) {
            progressBar.max = total
            progressBar.progress = done
        }
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "ru.obvitix.flasher.USB_PERMISSION"
        const val REQ_HEX = 1
        const val REQ_TFT = 2
    }
}
