package info.garmerix.cathmessenger

/**
 * Holder for one file's path, name and raw bytes; every field starts empty.
 */
class CredentialFileDescriptor constructor(){
    // Path to the content file
    var path: String = stringEmpty()

    // Name of the content file
    var file: String = stringEmpty()

    // Raw content of the file
    var content: ByteArray = emptyByteArray()

}
