/*
 * Keeps a java.util.Properties map in memory, loads it from disk once on first access and rewrites
 * the whole file on every setValue. Reads and writes are synchronized on the instance. Optional
 * encryption sits between the map's serialized bytes and the file.
 */
package com.prilerex.hivecore

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * String values by name, kept in the file [fileName] of the files directory of the context that
 * HiveCoreInitProvider holds. With a [key] the file's bytes are AES encrypted.
 */
class Property(private val fileName: String, private val key: String? = null) {
    private val file by lazy {
        val context = checkNotNull(HiveCoreInitProvider.initContext) { "HiveCoreInitProvider holds no context" }
        File(context.filesDir, fileName)
    }

    /**
     * Built on the first getValue or setValue. A missing file gives an empty map. An encrypted
     * file that was changed or written with another key fails the GCM check and throws here.
     */
    private val properties by lazy {
        Properties().apply {
            if (file.exists()) {
                load(decrypt(file.readBytes()).inputStream())
            }
        }
    }

    @Synchronized
    fun getValue(name: String): String? = properties.getProperty(name)

    /**
     * A null value removes the name; every call writes the file.
     */
    @Synchronized
    fun setValue(name: String, value: String?) {
        if (value == null) {
            properties.remove(name)
        } else {
            properties.setProperty(name, value)
        }
        val bytes = ByteArrayOutputStream().also { properties.store(it, null) }.toByteArray()
        file.writeBytes(encrypt(bytes))
    }

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // Hashing the string key with SHA-256 always gives 32 bytes, so a key of any length
        // becomes an AES-256 key; key is non-null here because encrypt and decrypt return early
        // when it is null.
        val secret = MessageDigest.getInstance("SHA-256").digest(key!!.toByteArray())
        init(mode, SecretKeySpec(secret, "AES"), GCMParameterSpec(128, iv))
    }

    // The file holds the random IV, then the cipher text.
    private fun encrypt(bytes: ByteArray): ByteArray {
        if (key == null) return bytes
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes)
    }

    private fun decrypt(bytes: ByteArray): ByteArray {
        if (key == null) return bytes
        // Takes the first 12 bytes as the IV and decrypts the rest, whose last 16 bytes are the
        // 128-bit tag that doFinal checks.
        return cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_SIZE)).doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE)
    }

    private companion object {
        const val IV_SIZE = 12
    }
}
