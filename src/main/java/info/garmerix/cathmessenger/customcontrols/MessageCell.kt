package info.garmerix.cathmessenger.customcontrols

/**
 * Must match the FileProvider authority declared in the manifest.
 */
private const val FILE_PROVIDER = "info.garmerix.cathmessenger.fileprovider"
