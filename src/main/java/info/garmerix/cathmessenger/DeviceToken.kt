package info.garmerix.cathmessenger

/**
 * This device's FCM token as getDeviceToken() holds it now, or an empty string until the token has
 * been retrieved. Read on every access, so a token retrieved later is picked up.
 */
val deviceToken: String
    get() = getDeviceToken() ?: stringEmpty()
