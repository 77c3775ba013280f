/*
 * Robolectric tests that drive MainActivity through its buttons, dialogs and file picker, using
 * fake USB devices from the stubs package. Helpers click and idle the main looper, answer the
 * latest dialog, return a temp file as the picker result, and poll the status banner until the
 * worker's job ends. Each test plugs in a fake where it needs one and then follows one user path:
 * probing and flashing a board, erasing, aborting with back, picking files, and probing or
 * flashing a display. It then checks the banner, the log, the widgets, or the fake's memory and
 * received bytes.
 */
package ru.obvitix.flasher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.obvitix.flasher.stubs.FakeUsbAsp
import ru.obvitix.flasher.stubs.FakeSerialAdapter
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Lazy, so a fake plugged in before the first view lookup is already present when the activity
     * is created.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun chip(part: AvrPart) = FakeUsbAsp(part.signature, part.flashSize, part.eepromSize).also { it.plugIn() }
    private fun view(id: Int): View = activity.findViewById(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Idling after each click lets posted UI work and dialogs settle before the asserts.
     */
    private fun click(id: Int) { view(id).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(button: Int) { dialog().getButton(button).performClick(); idle() }

    /** Ждёт, пока рабочий поток закончит и состояние сменится. */
    private fun awaitJob(): String {
        // Idles the main looper so the worker's runOnUiThread result can land; after 20 seconds it
        // returns whatever the banner shows.
        val end = System.currentTimeMillis() + 20_000
        while (text(R.id.statusBanner) == "Выполняется…" && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
        idle()
        return text(R.id.statusBanner)
    }

    /** Отвечает на выбор файла файлом [name] с содержимым [content]. */
    private fun pick(button: Int, name: String, content: ByteArray) {
        click(button)
        // Answers the request pickFile started with a file Uri, so the real onActivityResult runs.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(Files.createTempDirectory("pick").toFile(), name).apply { writeBytes(content) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun pickHex(vararg records: String) {
        click(R.id.pcbMenuBtn)
        pick(R.id.pickBtn, "firmware.hex", records.joinToString("\n").toByteArray())
        assertEquals("firmware.hex", text(R.id.hexPathText))
    }

    private fun flash(button: Int) {
        click(button)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Готово", awaitJob())
    }

    @Test
    fun homeOpensBothScreensAndBackReturns() {
        assertEquals(View.VISIBLE, view(R.id.homeView).visibility)
        for (button in listOf(R.id.pcbMenuBtn, R.id.displayMenuBtn)) {
            click(button)
            assertEquals(View.GONE, view(R.id.homeView).visibility)
            // No job is running, so back returns home from either screen.
            activity.onBackPressed()
            assertEquals(View.VISIBLE, view(R.id.homeView).visibility)
        }
    }

    @Test
    fun badgeFollowsPlugInAndPermission() {
        click(R.id.pcbMenuBtn)
        assertEquals(activity.getString(R.string.badge_no_programmer), text(R.id.badgeText))
        // Plugged in after the activity exists and without permission; after idling, the test
        // expects permission to be held and the badge hidden.
        val device = FakeUsbAsp(intArrayOf(0x1E, 0x95, 0x0F), 1024, 64).apply { plugIn(permission = false) }.device
        idle()
        assertTrue(activity.getSystemService(UsbManager::class.java)!!.hasPermission(device))
        assertEquals(View.GONE, view(R.id.adapterBadge).visibility)
        activity.onBackPressed()
        // The display screen looks for a serial adapter, so the programmer alone leaves "no
        // adapter".
        click(R.id.displayMenuBtn)
        assertEquals(activity.getString(R.string.badge_no_adapter), text(R.id.badgeText))
    }

    @Test
    fun probeLogsSignatureAndPart() {
        chip(AvrPart.ATMEGA328P)
        click(R.id.pcbMenuBtn)
        click(R.id.probeBtn)
        assertEquals("Готово", awaitJob())
        assertTrue(text(R.id.logText).contains("Сигнатура: 0x1e950f (ATmega328P)"))
    }

    @Test
    fun mainBoardIsFlashedAndVerified() {
        val chip = chip(AvrPart.ATMEGA128)
        pickHex(hexRecord(0x0000, 0x00, 0x0C, 0x94, 0x34, 0x12), hexRecord(0, 0x01))
        flash(R.id.flashMainBtn)
        // The four written bytes land at address 0, and the next byte reads 0xFF.
        assertArrayEquals(bytes(0x0C, 0x94, 0x34, 0x12, 0xFF), chip.flash.copyOf(5))
        assertTrue(text(R.id.logText).contains("Верификация пройдена"))
        val bar = view(R.id.progressBar) as ProgressBar
        // The last progress report has done equal to total, so the bar ends full.
        assertEquals(bar.max, bar.progress)
    }

    @Test
    fun puaBoardIsFlashed() {
        val chip = chip(AvrPart.ATMEGA328P)
        pickHex(hexRecord(0x0100, 0x00, 0xAB), hexRecord(0, 0x01))
        flash(R.id.flashPuaBtn)
        assertEquals(0xAB.toByte(), chip.flash[0x100])
    }

    @Test
    fun mistakesEndWithTheirMessage() {
        chip(AvrPart.ATMEGA328P)
        click(R.id.pcbMenuBtn)
        // With no hex file chosen, the button fails at once and shows no dialog.
        click(R.id.flashMainBtn)
        assertEquals(activity.getString(R.string.hex_not_selected), text(R.id.statusBanner))
        pickHex(hexRecord(0x0000, 0x00, 0x01), hexRecord(0, 0x01))
        click(R.id.flashMainBtn)
        answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("На плате ATmega328P, а прошивка — для ATmega128", awaitJob())
    }

    @Test
    fun eraseFillsEepromWithFF() {
        // The EEPROM is first filled with 0x11 so the test can see the erase replace every byte.
        val chip = chip(AvrPart.ATMEGA328P).apply { eeprom.fill(0x11) }
        click(R.id.pcbMenuBtn)
        flash(R.id.eraseBtn)
        assertTrue(chip.eeprom.all { it == 0xFF.toByte() })
    }

    @Test
    fun wiringDialogShowsTheDiagram() {
        click(R.id.pcbMenuBtn)
        click(R.id.wiringBtn)
        val image = shadowOf(dialog()).view as ImageView
        assertEquals(R.drawable.wiring_diagram, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun logAndStateAreShownAndCleared() {
        click(R.id.pcbMenuBtn)
        click(R.id.probeBtn)
        // With nothing plugged in, openUsbAsp throws; the banner shows its message in red and the
        // log line gets the error prefix.
        assertEquals(activity.getString(R.string.badge_no_programmer), awaitJob())
        assertEquals(activity.getColor(R.color.red), (view(R.id.statusBanner) as TextView).currentTextColor)
        assertTrue(text(R.id.logText).startsWith("Ошибка: "))
        click(R.id.clearLogBtn)
        assertEquals("", text(R.id.logText))
    }

    @Test
    fun backAbortsTheRunningJob() {
        val chip = chip(AvrPart.ATMEGA328P)
        click(R.id.pcbMenuBtn)
        synchronized(chip) { // рабочий поток встаёт на первом обмене с программатором
            click(R.id.probeBtn)
            val end = System.currentTimeMillis() + 5_000
            // Waits up to 5 s for an executor thread (default names start with "pool-") to block
            // on the chip's monitor, which this test holds.
            while (Thread.getAllStackTraces().keys.none { it.name.startsWith("pool-") && it.state == Thread.State.BLOCKED } &&
                System.currentTimeMillis() < end) Thread.sleep(5)
            // Back while busy opens the abort dialog, and confirming it closes the device while
            // the worker is still blocked.
            activity.onBackPressed()
            idle()
            answer(AlertDialog.BUTTON_POSITIVE)
        }
        assertEquals(View.VISIBLE, view(R.id.homeView).visibility)
        // Once the lock is released, the job continues against a closed device and must not end as
        // "Готово".
        assertFalse(awaitJob() == "Готово")
    }

    @Test
    fun onlyTftFilesArePicked() {
        click(R.id.displayMenuBtn)
        // A non-.tft name brings up the warning dialog, and the path text keeps its not-selected
        // string.
        pick(R.id.pickTftBtn, "notes.txt", ByteArray(10))
        assertEquals(activity.getString(R.string.dlg_not_tft_title), shadowOf(dialog()).title)
        assertEquals(activity.getString(R.string.tft_not_selected), text(R.id.tftPathText))
        pick(R.id.pickTftBtn, "panel.tft", ByteArray(10))
        assertEquals("panel.tft", text(R.id.tftPathText))
    }

    @Test
    fun displayIsProbedThroughCh34x() {
        FakeSerialAdapter(0x1A86, 0x7523).plugIn()
        click(R.id.displayMenuBtn)
        click(R.id.probeDisplayBtn)
        assertEquals("Готово", awaitJob())
        // The speed 9600 is the one openSerial opens the port at; the other values are what the
        // fake reports.
        assertTrue(text(R.id.logText).contains("Модель: NX4832T035_011R, прошивка: 52, серийный номер: D264B8204F0E1828, " +
            "флеш: 16777216 байт, скорость: 9600"))
    }

    @Test
    fun displayIsFlashedThroughCp210xAtTheChosenSpeed() {
        val display = FakeSerialAdapter(0x10C4, 0xEA60).apply { plugIn() }
        val file = tft(9000)
        click(R.id.displayMenuBtn)
        pick(R.id.pickTftBtn, "panel.tft", file)
        (view(R.id.baudSpinner) as Spinner).setSelection(NextionUploader.CONNECT_BAUDS.indexOf(921600))
        // The job reads the spinner's selection, which was just set to 921600.
        flash(R.id.flashDisplayBtn)
        // The upload command carries the file size 9000 and the chosen speed, and the adapter must
        // receive the file's bytes unchanged.
        assertTrue(display.commands.contains("whmi-wris 9000,921600,1"))
        assertArrayEquals(file, display.received.toByteArray())
    }
}
