/*
 * Holds exactly 32 key bytes, read only from base64 text, and writes them back as base64 or
 * lowercase hex; equality compares the bytes.
 */
package org.amnezia.awg.config

import android.util.Base64

/** A 32-byte Curve25519 key, written as base64 in config text and as hex in the engine's settings. */
class Key private constructor(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Each byte becomes two hex digits, giving 64 characters. A negative byte still prints as two
     * digits, -1 as ff.
     */
    fun toHex(): String = bytes.joinToString("") { "%02x".format(it) }

    override fun equals(other: Any?) = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        fun fromBase64(attribute: String, text: String): Key {
            val bytes = try {
                Base64.decode(text, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                null
            }
            // 44 characters is the padded base64 length of 32 bytes, so the text length and the
            // decoded size are both checked.
            if (text.length != 44 || bytes == null || bytes.size != 32)
                throw BadConfigException(attribute, text, BadConfigException.Reason.INVALID_VALUE)
            return Key(bytes)
        }
    }
}

/** The interface's key pair; only its private key is written in a config. */
class KeyPair(val privateKey: Key) {
    override fun equals(other: Any?) = other is KeyPair && privateKey == other.privateKey

    override fun hashCode() = privateKey.hashCode()
}
