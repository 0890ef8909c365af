package info.garmerix.cathmessenger.replayactions

/**
 * Log tag for this file; private, so only code in this file can use it.
 */
private const val SERVICE_TAG = "ReplActn_Contr"
