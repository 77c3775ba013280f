package ru.obvitix.flasher

/**
 * Описание целевого AVR-контроллера.
 *
 * @param signature трёхбайтная сигнатура (vendor, part-hi, part-lo)
 * @param flashSize размер flash, байт
 * @param flashPageSize размер страницы flash, байт
 * @param eepromSize размер EEPROM, байт
 * @param chipEraseDelayMs пауза после chip-erase до следующей команды
 */
data class AvrPart(
    val id: String,
    val title: String,
    val signature: IntArray,
    val flashSize: Int,
    val flashPageSize: Int,
    val eepromSize: Int,
    val chipEraseDelayMs: Int,
) {
    /**
     * Each value is masked to a byte and printed as two lowercase hex digits, so ATMEGA328P gives
     * "0x1e950f".
     */
    fun signatureHex(): String =
        "0x" + signature.joinToString("") { "%02x".format(it and 0xFF) }

    /** Совпадает ли контроллер с распознанной подписью. */
    fun signatureMatches(sig: IntArray): Boolean =
        sig.size >= 3 && (sig[0] and 0xFF) == signature[0] &&
            (sig[1] and 0xFF) == signature[1] && (sig[2] and 0xFF) == signature[2]

    /**
     * Equality and hash use only id, so parts with the same id are equal whatever their other
     * fields hold.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is AvrPart && other.id == id)
    override fun hashCode(): Int = id.hashCode()

    companion object {
        val ATMEGA328P = AvrPart(
            id = "m328p",
            title = "ATmega328P",
            signature = intArrayOf(0x1E, 0x95, 0x0F),
            flashSize = 32 * 1024,
            flashPageSize = 128,
            eepromSize = 1024,
            chipEraseDelayMs = 20,
        )

        val ATMEGA128 = AvrPart(
            id = "m128",
            title = "ATmega128",
            signature = intArrayOf(0x1E, 0x97, 0x02),
            flashSize = 128 * 1024,
            flashPageSize = 256,
            eepromSize = 4096,
            chipEraseDelayMs = 20,
        )

        // bySignature returns the first match in this order.
        val ALL: List<AvrPart> = listOf(ATMEGA128, ATMEGA328P)

        /** Найти контроллер по сигнатуре; null — если незнакомый. */
        fun bySignature(sig: IntArray): AvrPart? = ALL.firstOrNull { it.signatureMatches(sig) }

        // Only the first three bytes are used; a shorter array yields an empty string.
        fun signatureHex(sig: IntArray): String =
            if (sig.size >= 3) "0x" + sig.take(3).joinToString("") { "%02x".format(it and 0xFF) } else ""
    }
}
