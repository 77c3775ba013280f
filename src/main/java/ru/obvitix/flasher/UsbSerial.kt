package ru.obvitix.flasher

/**
 * Последовательный порт поверх USB-переходника (CH34x, CP210x).
 */
interface UsbSerial {
    val isOpen: Boolean

    fun open(baud: Int)

    fun close()

    fun setBaudRate(baud: Int)

    fun write(data: ByteArray, offset: Int, length: Int, timeoutMs: Int)

    /** Читает, что пришло; 0 — за [timeoutMs] ничего не пришло. */
    fun read(buf: ByteArray, timeoutMs: Int): Int

    fun write(data: ByteArray) = write(data, 0, data.size, WRITE_TIMEOUT)

    /** Выбрасывает всё, что уже пришло: читает, пока чтение не вернёт 0. */
    fun drain() {
        val buf = ByteArray(256)
        while (read(buf, DRAIN_TIMEOUT) > 0) Unit
    }

    companion object {
        private const val WRITE_TIMEOUT = 2000
        private const val DRAIN_TIMEOUT = 20
    }
}
