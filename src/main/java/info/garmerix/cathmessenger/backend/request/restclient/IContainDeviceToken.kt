package info.garmerix.cathmessenger.backend.request.restclient

/**
 * Exposes a device token as a read-only string, null while none is known; implementers choose its
 * source.
 */
interface IContainDeviceToken {
    val deviceToken: String?
}
