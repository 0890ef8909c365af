@file:JvmName("RSAKeyPairsGeneratorKt")

package info.garmerix.cathmessenger.crypto

internal const val KEY_SIZE: Int = 4096
internal const val CRYPTO_METHOD: String = "RSA"
