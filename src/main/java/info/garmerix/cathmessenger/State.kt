package info.garmerix.cathmessenger

import java.util.UUID

/**
 * If app is visible
 */
var APP_IS_IN_FOREGROUND = false

/**
 * If the chat dialog is launch (conversation)
 */
var CHAT_DIALOG_IS_LAUNCHED = false

/**
 * Conversation id  of current chat dialog if CHAT_DIALOG_IS_LAUNCHED is true
 */
var CURRENT_CHAT_DIALOG_CONVERSATION_ID = uuidEmpty()
