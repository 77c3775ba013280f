/*
 * Exception type used for every USB and flashing error in this package.
 */
package ru.obvitix.flasher

class FlashException(message: String) : Exception(message)
