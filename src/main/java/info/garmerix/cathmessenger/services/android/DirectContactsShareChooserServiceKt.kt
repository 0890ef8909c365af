package info.garmerix.cathmessenger.services.android

/**
 * Extras key under which a share target carries its conversation id as a string.
 */
const val CONTACTS_SHARE_CONVERSATION_KEY = "CONVERSATION_ID"
