/*
 * Generates 4096-bit RSA key pairs without blocking the main thread. Generation runs on the
 * Default dispatcher, and the resulting keys are stored in kp and passed to the callback back on
 * the Main dispatcher.
 */
package info.garmerix.cathmessenger.crypto

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal const val KEY_SIZE: Int = 4096
internal const val CRYPTO_METHOD: String = "RSA"

class RSAKeyPairsGenerator {

    private val kpg: KeyPairGenerator
    private var kp: KeyPair? = null


    init {
        this.kpg = KeyPairGenerator.getInstance(CRYPTO_METHOD)
    }


    fun generateKeyPairsAsync(callback: (PublicKey?, PrivateKey?) -> Unit) {
        // Using Kotlin Coroutines: the key pair is generated off the UI thread, the callback runs on it
        CoroutineScope(Dispatchers.Main).launch {
            kp = withContext(Dispatchers.Default) {
                // Initializing inside each call resets the shared generator to KEY_SIZE before it
                // generates a pair.
                kpg.initialize(KEY_SIZE)
                kpg.genKeyPair()
            }
            callback(kp?.public, kp?.private)
        }

    }

}
