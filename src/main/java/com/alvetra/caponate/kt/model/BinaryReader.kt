/*
 * Reads a byte array in order through DataInputStream: single bytes, and strings stored with a
 * two-byte length prefix.
 */
package com.alvetra.caponate.kt.model

import java.io.ByteArrayInputStream
import java.io.DataInputStream

class BinaryReader(bytes: ByteArray) {
    private val input = DataInputStream(ByteArrayInputStream(bytes))

    fun readByte(): Byte = input.readByte()

    fun readString(): String = input.readUTF()
}
