/*
 * Performs one-shot RSA encryption with an X.509-encoded public key and decryption with a
 * PKCS#8-encoded private key. The constructor that is chosen decides which operation gets its
 * inputs; the fields for the other operation stay empty.
 */
package info.garmerix.cathmessenger.crypto

import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.stringEmpty
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

class RSACrypto {
    var dataToEncrypt = stringEmpty()
    var dataToDecrypt = emptyByteArray()
    var publicKeyBytes = emptyByteArray()
    var privateKeyBytes = emptyByteArray()

    constructor(dataToEncrypt: String, publicKey: ByteArray) {
        this.dataToEncrypt = dataToEncrypt
        this.publicKeyBytes = publicKey
    }

    constructor(dataToDecrypt: ByteArray, privateKey: ByteArray) {
        this.dataToDecrypt = dataToDecrypt
        this.privateKeyBytes = privateKey
    }

    /**
     * The string is encoded as UTF-8 and encrypted as a single block, so it must fit within the
     * key's modulus size.
     */
    fun encrypt(): ByteArray {
        val cipher = Cipher.getInstance("RSA")
        val publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(publicKeyBytes))
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(dataToEncrypt.toByteArray())
    }

    fun decrypt(): String {
        val cipher = Cipher.getInstance("RSA")
        val privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes))
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // The decrypted bytes are decoded with the platform default charset.
        return String(cipher.doFinal(dataToDecrypt), Charset.defaultCharset())
    }
}
