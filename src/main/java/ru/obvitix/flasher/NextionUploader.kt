package ru.obvitix.flasher

/**
 * Загрузка .tft прошивки в дисплей Nextion по UART.
 *
 * 1) Захват связи: на каждой скорости из списка посылаем WAKE + "connect".
 *    Дисплей отвечает строкой вида "comok ...\xFF\xFF\xFF" — отсюда
 *    адрес, модель, прошивка, серийник и размер флеша. Перебираем
 *    скорости, пока не ответит.
 * 2) Перевести дисплей в чистое состояние: bs=42, sleep=0, dim=100.
 * 3) Отправить "whmi-wris size,baud,1". Если подтверждения нет, но дисплей
 *    ещё отвечает на "connect", пробуем старую команду "whmi-wri size,baud,0".
 * 4) Потоковая передача файла блоками по 4096: после каждого блока дисплей
 *    присылает ACK (0x05) либо 0x08 и 4-байтное смещение, с которого
 *    продолжать передачу.
 */
class NextionUploader(private val sink: Sink) {

    interface Sink {
        fun log(text: String)
        fun progress(done: Int, total: Int)
    }

    data class DisplayInfo(
        val baud: Int,        // скорость, на которой дисплей ответил
        val raw: String,      // сырая строка comok
        val touch: Boolean,   // есть ли сенсор
        val address: Int,     // адрес протокола, 0 = без адреса
        val model: String,    // напр. NX4832T035
        val firmware: Int,    // версия прошивки из comok
        val serial: String,   // сериал дисплея из comok
        val flashSize: Long   // размер флеш-памяти дисплея в байтах (из comok)
    )

    /**
     * Ищет дисплей перебором скоростей. preferredBaud пробуется первым
     * (повторное подключение после перезагрузки), затем все кандидаты.
     */
    fun connect(serial: UsbSerial, preferredBaud: Int = 0): DisplayInfo {
        val order = buildList {
            if (preferredBaud > 0) add(preferredBaud)
            // The preferred rate is tried once, even if it is not in CONNECT_BAUDS.
            addAll(CONNECT_BAUDS.filter { it != preferredBaud })
        }
        for (baud in order) {
            val info = tryConnect(serial, baud)
            if (info != null) {
                sink.log("Дисплей ответил на скорости $baud: ${info.model}")
                return info
            }
        }
        throw FlashException(
            "Дисплей не отвечает.\n" +
            "Проверьте подключение TX→RX, RX→TX, GND и питание дисплея.")
    }

    private fun tryConnect(serial: UsbSerial, baud: Int): DisplayInfo? {
        serial.setBaudRate(baud)
        // Stale bytes are dropped so an old comok is not taken for this baud's reply.
        serial.drain()
        // WAKE, затем "connect" дважды (второй раз после лишней пары 0xFF)
        val connect = WAKE.toByteArray(Charsets.US_ASCII) + END +
                "connect".toByteArray(Charsets.US_ASCII) + END +
                byteArrayOf(0xFF.toByte(), 0xFF.toByte()) +
                "connect".toByteArray(Charsets.US_ASCII) + END
        serial.write(connect)
        // The wait shrinks with speed: 9600 gives 104 + 400 = 504 ms, 115200 gives 8 + 400 = 408
        // ms.
        val reply = readComok(serial, waitMs = 1_000_000 / baud + 400) ?: return null
        // поля: 0 — сенсор, 1 — адрес после '-', 2 — модель, 3 — прошивка,
        // 5 — серийник, 6 — размер флеша
        val f = reply.split(',')
        return DisplayInfo(
            baud = baud,
            raw = reply,
            touch = f.getOrNull(0)?.trim() == "1",
            address = f.getOrNull(1)?.substringAfter('-')?.trim()?.toIntOrNull() ?: 0,
            model = f.getOrNull(2)?.trim() ?: "?",
            firmware = f.getOrNull(3)?.trim()?.toIntOrNull() ?: 0,
            serial = f.getOrNull(5)?.trim() ?: "?",
            flashSize = f.getOrNull(6)?.trim()?.toLongOrNull() ?: 0)
    }

    /** Копит байты, пока не встретит "comok ...\xFF\xFF\xFF" или не выйдет срок. */
    private fun readComok(serial: UsbSerial, waitMs: Int): String? {
        val acc = StringBuilder()
        val buf = ByteArray(256)
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            val n = serial.read(buf, 60)
            for (i in 0 until n) acc.append((buf[i].toInt() and 0xFF).toChar())
            val p = acc.indexOf("comok")
            if (p >= 0) {
                val q = acc.indexOf("\u00FF\u00FF\u00FF", p)
                // p + 5 skips "comok" itself; an unterminated reply keeps reading until the
                // deadline.
                if (q > p) return acc.substring(p + 5, q).trim(' ', ',')
            }
        }
        return null
    }

    /**
     * Перепрошивает дисплей. [info] — результат [connect]; команды
     * отправляются на скорости info.baud, данные — на [uploadBaud].
     */
    fun upload(serial: UsbSerial, tft: ByteArray, info: DisplayInfo, uploadBaud: Int) {
        validateTft(tft, info)
        serial.setBaudRate(info.baud)
        serial.drain()
        // Подготовка: убрать спецрежимы дисплея.
        command(serial, info, "bs=42")
        command(serial, info, "sleep=0")
        command(serial, info, "dim=100")
        // Draining after the pause drops any replies to the setup commands, so readAck cannot take
        // them for the upload ACK.
        Thread.sleep(200) // дать дисплею переварить команды
        serial.drain()

        sink.log("Команда загрузки: ${tft.size} байт на скорости $uploadBaud…")
        val cmdLen = command(serial, info, "whmi-wris ${tft.size},$uploadBaud,1")
        // The command must be fully on the wire at info.baud before the port is switched to
        // uploadBaud.
        waitWire(cmdLen, info.baud)
        serial.setBaudRate(uploadBaud)
        var status = readAck(serial, timeoutMs = 10_000)
        if (status == null) {
            sink.log("Нет ответа на команду загрузки — проверяю состояние дисплея…")
            // tryConnect sets the port back to info.baud, so the check runs at command speed.
            val reInfo = tryConnect(serial, info.baud)
            if (reInfo == null) {
                throw FlashException(
                    "Дисплей не подтвердил начало загрузки и не отвечает.\n" +
                    "Передёрните питание дисплея и попробуйте ещё раз\n" +
                    "(можно на меньшей скорости загрузки).")
            }
            // Дисплей жив — пробуем старую команду загрузки.
            sink.log("Пробую старый протокол загрузки…")
            waitWire(command(serial, info, "whmi-wri ${tft.size},$uploadBaud,0"), info.baud)
            serial.setBaudRate(uploadBaud)
            status = readAck(serial, timeoutMs = 5_000)
        }
        if (status == null)
            throw FlashException(
                "Дисплей не подтвердил начало загрузки.\n" +
                "Попробуйте меньшую скорость загрузки; если дисплей завис — " +
                "передёрните его питание.")

        sink.log("Передача данных…")
        val started = System.currentTimeMillis()
        // срок записи блока: время передачи CHUNK на скорости загрузки плюс запас
        val ackTimeout = (CHUNK * 12 * 1000L / uploadBaud + 2000).toInt()
        var sent = 0
        while (sent < tft.size) {
            val chunk = minOf(CHUNK, tft.size - sent)
            serial.write(tft, sent, chunk, ackTimeout)
            status = readAck(serial, timeoutMs = 5_000)
                ?: throw FlashException(
                    "Дисплей перестал отвечать на ${sent * 100L / tft.size}% загрузки.\n" +
                    "Передёрните питание дисплея и попробуйте ещё раз.")
            sent += chunk
            // Положительный ответ — смещение, с которого дисплей просит
            // продолжить: совпадающая часть пропускается.
            if (status in 1..tft.size && status > sent) {
                sink.log("Дисплей пропустил совпадающую часть: ${status / 1024} КБ")
                sent = status
            }
            sink.progress(sent, tft.size)
        }
        val sec = (System.currentTimeMillis() - started) / 1000.0
        sink.log("Передано за %.1f с (%.1f КБ/с)".format(sec, tft.size / 1024.0 / sec))
        sink.log("Дисплей перезагружается с новой прошивкой…")
    }

    /** Отсекает файлы, которыми .tft быть не может: слишком маленькие,
     *  не совпадающие с собственным полем длины в заголовке, либо
     *  заведомо больше флеша. */
    private fun validateTft(tft: ByteArray, info: DisplayInfo) {
        // At least 0x1000 bytes also guarantees that the header bytes 0x3C..0x3F exist.
        if (tft.size < 0x1000)
            throw FlashException("Файл слишком мал (${tft.size} байт) — это не .tft прошивка.")
        // поле длины — 32-битное little-endian по смещению 0x3C, без знака
        val headerLen = (tft[0x3C].toLong() and 0xFF) or
                ((tft[0x3D].toLong() and 0xFF) shl 8) or
                ((tft[0x3E].toLong() and 0xFF) shl 16) or
                ((tft[0x3F].toLong() and 0xFF) shl 24)
        // The length is built as Long, so a header value above Int.MAX_VALUE still compares as
        // unsigned.
        if (headerLen != tft.size.toLong())
            throw FlashException(
                "Файл не похож на .tft (размер в заголовке $headerLen ≠ размер файла ${tft.size}).\n" +
                "Возможно, файл повреждён или это не прошивка дисплея.")
        // flashSize 0 means the size was not reported, and the range starting at 1 skips the
        // check.
        if (info.flashSize in 1 until tft.size)
            throw FlashException(
                "Файл (${tft.size} байт) больше флеш-памяти дисплея (${info.flashSize} байт).")
    }

    /** Формат команды: [addrLo, addrHi,] "ascii", 0xFF 0xFF 0xFF.
     *  Адрес добавляется, только если он не 0. Возвращает число байт,
     *  отправленных в линию (для расчёта времени передачи). */
    private fun command(serial: UsbSerial, info: DisplayInfo, cmd: String): Int {
        val packet = buildList {
            if (info.address != 0) {
                // The address goes low byte first.
                add((info.address and 0xFF).toByte()); add(((info.address shr 8) and 0xFF).toByte())
            }
            addAll(cmd.toByteArray(Charsets.US_ASCII).toList())
            END.forEach { add(it) }
        }.toByteArray()
        serial.write(packet)
        return packet.size
    }

    /** Ждём, пока байты реально уйдут в линию: 10 бит на байт плюс запас. */
    private fun waitWire(byteCount: Int, baud: Int) =
        Thread.sleep(maxOf(50, byteCount * 10_000L / baud + 30))

    /**
     * Ждёт ответ. Возвращает 0 на обычный ACK (0x05); после 0x08 —
     * следующие 4 байта как little-endian смещение; null, если дисплей молчит.
     */
    private fun readAck(serial: UsbSerial, timeoutMs: Int): Int? {
        val buf = ByteArray(64)
        var deadline = System.currentTimeMillis() + timeoutMs
        val offset = ByteArray(4)
        var offsetPos = -1
        while (System.currentTimeMillis() < deadline) {
            val n = serial.read(buf, 100)
            for (i in 0 until n) {
                val b = buf[i].toInt() and 0xFF
                when {
                    // Offset bytes are collected before the ACK/SKIP checks, so an offset byte
                    // equal to 0x05 or 0x08 is not taken for a new reply.
                    offsetPos >= 0 -> {
                        offset[offsetPos++] = buf[i]
                        if (offsetPos == 4) return (offset[0].toInt() and 0xFF) or
                                ((offset[1].toInt() and 0xFF) shl 8) or
                                ((offset[2].toInt() and 0xFF) shl 16) or
                                ((offset[3].toInt() and 0xFF) shl 24)
                    }
                    b == ACK -> return 0
                    b == SKIP -> { // дальше ждём 4 байта смещения
                        offsetPos = 0
                        // After 0x08 the offset gets its own 5 s, whatever timeoutMs was.
                        deadline = System.currentTimeMillis() + 5000
                    }
                }
            }
        }
        return null
    }

    companion object {
        /** Размер буфера передачи; после каждого буфера ждём ACK. */
        const val CHUNK = 4096

        private const val WAKE = "DRAKJHSUYDGBNCJHGJKSHBDN"
        private val END = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())

        private const val ACK: Int = 0x05

        private const val SKIP: Int = 0x08

        /** Скорости для перебора при подключении. */
        val CONNECT_BAUDS = intArrayOf(9600, 115200, 921600, 512000, 500000, 460800,
            256000, 250000, 230400, 57600, 38400, 19200, 4800, 2400)
    }
}
