package info.garmerix.cathmessenger.services.conversation

/**
 * Log tag, private to this file.
 */
private const val SERVICE_TAG = "Conv_Service"
