package info.garmerix.cathmessenger.crypto

/**
 * Fixed PBKDF2 salt of AESCrypto. Every install derives keys with it, so credential packages and
 * messages encrypted on one device decrypt on another; changing it breaks existing data.
 * A ByteArray cannot be const, hence a plain val.
 */
val SALT: ByteArray = "CathMessengerAES".toByteArray(Charsets.UTF_8)
