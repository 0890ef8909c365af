package info.garmerix.cathmessenger.crypto

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RSAKeyPairsGenerator {

    private val kpg: KeyPairGenerator
    private var kp: KeyPair? = null


    init {
        this.kpg = KeyPairGenerator.getInstance(CRYPTO_METHOD)
    }


    fun generateKeyPairsAsync(callback: (PublicKey?, PrivateKey?) -> Unit) {
        // Using Kotlin Coroutines
        CoroutineScope(Dispatchers.Main).launch {
            kpg.initialize(KEY_SIZE)
            kp = kpg.genKeyPair()
            callback(kp?.public, kp?.private)
        }

    }

}
