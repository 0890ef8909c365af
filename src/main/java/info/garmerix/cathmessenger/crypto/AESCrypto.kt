/*
 * Encrypts and decrypts with AES-GCM under a 256-bit key that PBKDF2 derives from the password
 * given to the constructor. Each encrypt call draws a fresh 12-byte IV and returns a blob made of
 * one length byte, the IV, and the ciphertext with its 128-bit tag; decrypt reads the same layout
 * back from a ByteBuffer. One Cipher is created lazily and re-initialized on every call, and the
 * key is derived again each time from the stored password and SALT.
 */
package info.garmerix.cathmessenger.crypto

import java.nio.ByteBuffer
import java.security.Provider
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class AESCrypto(encryptionKey: String) {

    private val rawEncryptionKey: CharArray = encryptionKey.toCharArray()
    private val secureRandom: SecureRandom = SecureRandom()
    private var cipher: Cipher? = null
    private var provider: Provider? = null

    fun encrypt(rawData: String): ByteArray {
        return encrypt(rawData.toByteArray(charset("UTF-8")))
    }

    /**
     * A new random IV is drawn on every call because GCM must never see the same key and IV pair
     * twice.
     */
    fun encrypt(rawData: ByteArray): ByteArray {
        // generate a random iv
        val iv = ByteArray(12)
        secureRandom.nextBytes(iv)

        val c = this.cypher

        // encrypt
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyHash, "AES"), GCMParameterSpec(128, iv))
        val encryptedData = c.doFinal(rawData)

        // build result array: iv length (1 byte)|iv|encrypted data
        val result =
                ByteBuffer.allocate(java.lang.Byte.SIZE / java.lang.Byte.SIZE + iv.size + encryptedData.size)
        // Byte.SIZE / Byte.SIZE is 8/8 = 1, so the prefix is one byte. For 5 bytes of input, GCM
        // yields 5 + 16 = 21 bytes, which makes the blob 1 + 12 + 21 = 34 bytes.
        result.put(iv.size.toByte())
        result.put(iv)
        result.put(encryptedData)
        return result.array()
    }

    /**
     * Reads from the buffer's current position and consumes it to the end. If the key is wrong or
     * the bytes have been altered, doFinal throws instead of returning data.
     */
    fun decrypt(encryptedData: ByteBuffer): ByteArray {
        // read iv length
        val ivLength = encryptedData.get()
        // read iv
        val iv = ByteArray(ivLength.toInt())
        encryptedData.get(iv)

        // read encrypted data
        val data = ByteArray(encryptedData.remaining())
        encryptedData.get(data)

        val c = this.cypher

        // decrypt
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyHash, "AES"), GCMParameterSpec(128, iv))
        return c.doFinal(data)
    }

    fun decryptAsString(encryptedData: ByteArray): String {
        return String(decrypt(ByteBuffer.wrap(encryptedData)), charset("UTF-8"))
    }

    // derives a 256-bit AES key from the password via PBKDF2
    private val keyHash: ByteArray
        get() {
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec = PBEKeySpec(rawEncryptionKey, SALT, 1000, 256)
            return factory.generateSecret(spec).encoded
        }

    /**
     * The Cipher is cached after the first lookup, and the provider is used only when one is set.
     */
    private val cypher: Cipher
        get() {
            if (cipher == null) {
                cipher = try {
                    val provider = this.provider
                    if (provider != null) {
                        Cipher.getInstance("AES/GCM/NoPadding", provider)
                    } else {
                        Cipher.getInstance("AES/GCM/NoPadding")
                    }
                } catch (e: Exception) {
                    throw IllegalStateException("could not get cipher instance", e)
                }
            }
            return cipher!!
        }
    
}
