/*
 * Runs probe, flash and EEPROM-erase sequences over a UsbAsp the caller has already opened,
 * reporting text and progress through Sink. Each operation starts with usb.begin(sck). flash
 * erases the chip, writes the image, reads back the page-padded length and compares it byte by
 * byte.
 */
package ru.obvitix.flasher

/**
 * Высокоуровневые операции над чипом: probe, flash, erase-settings.
 * Принимает уже открытый [UsbAsp]; владение им (и закрытие) — у вызывающей стороны.
 */
class Flasher(private val sink: Sink) {

    /**
     * part is null when AvrPart.bySignature does not recognise the signature.
     */
    data class ProbeResult(val signature: IntArray, val part: AvrPart?) {
        val signatureHex: String get() = AvrPart.signatureHex(signature)
    }

    fun probe(usb: UsbAsp, sck: Int = 0): ProbeResult {
        usb.begin(sck)
        val sig = usb.readSignature()
        val part = AvrPart.bySignature(sig)
        sink.log("Сигнатура: " + AvrPart.signatureHex(sig) + (if (part == null) " (неизвестный чип)" else " (${part.title})"))
        return ProbeResult(sig, part)
    }

    fun flash(usb: UsbAsp, image: ByteArray, part: AvrPart, sck: Int = 0) {
        val pageSize = part.flashPageSize
        // Rounds up to whole pages, e.g. 1000 bytes with 128-byte pages gives (1000+127)/128 = 8
        // pages, so 1024 bytes.
        val padded = (image.size + pageSize - 1) / pageSize * pageSize
        sink.log("Прошивка: ${image.size} байт (страниц: ${padded / pageSize} × $pageSize)")

        usb.begin(sck)

        // -1, -1 marks the erase phase as having no progress count.
        sink.phase("erase", -1, -1)
        sink.log("Стирание flash…")
        usb.chipErase(part, sck)

        sink.phase("write", 0, padded)
        sink.log("Запись flash…")
        usb.writeFlash(image, part) { done, total -> sink.phase("write", done, total) }

        // Ожидаемое содержимое: образ, дополненный 0xFF до целого числа страниц
        sink.phase("verify", 0, padded)
        sink.log("Верификация…")
        val expected = ByteArray(padded) { 0xFF.toByte() }
        // With the 1000/1024 example, offsets 1000..1023 stay 0xFF.
        image.copyInto(expected, 0, 0, image.size)
        val actual = usb.readFlash(padded) { done, total -> sink.phase("verify", done, total) }
        for (i in expected.indices) {
            // The first mismatch throws with its byte offset and both values in hex. Later bytes
            // are not checked.
            if (actual[i] != expected[i]) {
                throw FlashException(
                    "Верификация не пройдена по адресу 0x" + Integer.toHexString(i).uppercase() +
                        ": записано 0x" + "%02X".format(expected[i].toInt() and 0xFF) +
                        ", прочитано 0x" + "%02X".format(actual[i].toInt() and 0xFF)
                )
            }
        }
        sink.log("Верификация пройдена ✓")
    }

    fun eraseSettings(usb: UsbAsp, part: AvrPart, sck: Int = 0) {
        usb.begin(sck)
        sink.phase("erase", 0, part.eepromSize)
        sink.log("Стирание настроек (EEPROM ${part.eepromSize} байт)…")
        usb.fillEeprom(part) { done, total -> sink.phase("erase", done, total) }
        sink.log("Настройки стёрты ✓")
    }

    /**
     * Receives log lines and phase updates named "erase", "write" or "verify" from the operations
     * above.
     */
    interface Sink {
        fun log(text: String)
        /** (фаза, done, total). */
        fun phase(name: String, done: Int, total: Int)
    }
}
