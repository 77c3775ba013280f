/*
 * Turns Intel HEX text into one flat byte image that starts at address 0. parse reads the text
 * line by line, and hexToBytes and hexDigit decode each record. It checks the length and checksum
 * of each record. Data bytes go into a sparse map keyed by absolute address, and extended-address
 * records move the base that later data records use. An end-of-file record stops the loop, and any
 * malformed input throws ParseException.
 */
package ru.obvitix.flasher

/**
 * Минимальный парсер Intel HEX.
 * Возвращает непрерывный образ прошивки, начиная с адреса 0.
 */
object IntelHex {

    class ParseException(message: String) : Exception(message)

    data class Image(val data: ByteArray, val maxAddress: Int)

    fun parse(text: String, maxSize: Int): Image {
        val map = HashMap<Int, Byte>(64 * 1024)
        var maxAddr = -1
        var base = 0

        val lines = text.split('\n')
        var eof = false
        var lineNo = 0
        for (raw in lines) {
            lineNo++
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line[0] != ':') throw ParseException("Строка $lineNo: не HEX (нет ':')")
            // The minimum of 11 characters is ':' plus five hex-encoded bytes, which is a record
            // with no data.
            if (line.length < 11) throw ParseException("Строка $lineNo: слишком короткая")

            val bytes = hexToBytes(line.substring(1), lineNo)
            val count = bytes[0].toInt() and 0xFF
            // A record holds a count byte, two address bytes, a type byte, count data bytes and a
            // checksum byte; for count 0x10 that is 21 bytes.
            if (bytes.size != count + 5) throw ParseException("Строка $lineNo: неверная длина записи")
            // контрольная сумма
            var sum = 0
            for (x in bytes) sum += x.toInt() and 0xFF
            // All bytes, checksum included, must sum to zero modulo 256.
            if ((sum and 0xFF) != 0) throw ParseException("Строка $lineNo: ошибка контрольной суммы (файл повреждён)")

            val addr = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
            val type = bytes[3].toInt() and 0xFF
            val data = bytes.copyOfRange(4, 4 + count)

            when (type) {
                0x00 -> { // данные
                    for (j in data.indices) {
                        // For example, after a type 04 record with 0x0001 the base is 0x10000, so
                        // offset 0x0100 lands at 0x10100.
                        val a = base + addr + j
                        if (a < 0 || a >= maxSize)
                            throw ParseException("Адрес 0x%X вне flash (макс 0x%X)".format(a, maxSize - 1))
                        map[a] = data[j]
                        if (a > maxAddr) maxAddr = a
                    }
                }
                0x01 -> eof = true
                // The segment value is multiplied by 16, so 0x1000 gives a base of 0x10000.
                0x02 -> base = ((((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)) shl 4)
                0x04 -> base = ((((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)) shl 16)
                0x03, 0x05 -> {} // игнорируем стартовый адрес
                else -> throw ParseException("Строка $lineNo: неизвестный тип записи $type")
            }
            if (eof) break
        }

        if (maxAddr < 0) throw ParseException("HEX-файл пуст (нет данных)")

        /**
         * The image runs from 0 to the highest written address, and unwritten bytes stay 0xFF.
         */
        val image = ByteArray(maxAddr + 1) { 0xFF.toByte() }
        for ((a, v) in map) image[a] = v
        return Image(image, maxAddr)
    }

    private fun hexToBytes(s: String, lineNo: Int): ByteArray {
        if (s.length % 2 != 0) throw ParseException("Строка $lineNo: нечётное число символов")
        val bytes = ByteArray(s.length / 2)
        for (i in bytes.indices) {
            val hi = hexDigit(s[i * 2], lineNo)
            bytes[i] = (hexDigit(s[i * 2 + 1], lineNo) or (hi shl 4)).toByte()
        }
        return bytes
    }

    private fun hexDigit(c: Char, lineNo: Int): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw ParseException("Строка $lineNo: недопустимый символ '$c'")
    }
}
