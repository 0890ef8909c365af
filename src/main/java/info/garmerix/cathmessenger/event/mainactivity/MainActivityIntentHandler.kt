/*
 * Turns an Intent that reaches MainActivity into app actions. handle() first looks for an "ACTION"
 * extra. If it finds one, it treats the intent as a new-message notification tap: it dispatches a
 * dismissal event and opens the chat dialog for that message's conversation. Otherwise it treats
 * the intent as a share and forwards one image or video URI, plus an optional target conversation
 * id, through GlobalEventDispatcher.
 */
package info.garmerix.cathmessenger.event.mainactivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import info.garmerix.cathmessenger.CHAT_DIALOG_IS_LAUNCHED
import info.garmerix.cathmessenger.CURRENT_CHAT_DIALOG_CONVERSATION_ID
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.INeedATimer
import info.garmerix.cathmessenger.MainActivity
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.executeNotOftenThan
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.services.android.CONTACTS_SHARE_CONVERSATION_KEY
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.statusbar.INTENT_NEW_MESSAGE_ACTION_CODE
import info.garmerix.cathmessenger.statusbar.INTENT_NEW_MESSAGE_MESSAGE_ID_KEY
import java.util.Timer
import java.util.UUID
import javax.inject.Inject

class MainActivityIntentHandler(private val activity: MainActivity, private val intent: Intent?) : INeedATimer {
    override var timer: Timer? = null
    @Inject
    lateinit var messageService: IMessageService

    /**
     * Injection runs in the constructor, so messageService is set before handle() can use it.
     */
    init {
        GlobalState.servicesComponentGraph.inject(this)
    }

    fun handle() {
        if (intent == null) return

        val extras = intent.extras
        // An "ACTION" extra takes priority over intent.action, and its value is cast to String.
        if (extras != null && extras["ACTION"] != null) {
            handleAsExtras(extras["ACTION"] as String, extras)
        } else {
            handleAsIntentAction(intent)
        }
    }

    private fun handleAsIntentAction(intent: Intent) {
        val action = intent.action
        val type = intent.type
        val conversationIdStr = intent.extras?.getString(CONTACTS_SHARE_CONVERSATION_KEY)
        // A missing key gives null, but a malformed id makes UUID.fromString throw.
        val conversationId = if (conversationIdStr != null) UUID.fromString(conversationIdStr) else null

        // Intents without a MIME type, or with any action other than ACTION_SEND, are ignored.
        // Types match by prefix, so "image/png" and "image/jpeg" both count as images.
        if (type != null) {
            if (action == Intent.ACTION_SEND && type.startsWith("image")) {
                handleSharedImage(intent, conversationId)
            } else if (action == Intent.ACTION_SEND && type.startsWith("video")) {
                handleSharedVideo(intent, conversationId)
            }
        }
    }

    private fun handleAsExtras(action: String, extras: Bundle) {
        when (action) {
            INTENT_NEW_MESSAGE_ACTION_CODE -> {
                // The extra must hold a UUID; otherwise this cast throws.
                val msgId = extras[INTENT_NEW_MESSAGE_MESSAGE_ID_KEY] as UUID
                val msg = messageService.get(msgId)

                GlobalEventDispatcher.dispatch { it.onNewMessageNotificationDismissed(msgId) }

                // The open chat dialog is closed only when it shows a different conversation.
                if (CHAT_DIALOG_IS_LAUNCHED && CURRENT_CHAT_DIALOG_CONVERSATION_ID != msg.conversationId) {
                    activity.doBack()
                }

                // The launch goes through executeNotOftenThan(200), which limits how often this
                // block can run.
                executeNotOftenThan(200) {
                    ChatDialog().apply { conversationId = msg.conversationId }.launchFragment(activity)
                }
            }
        }
    }

    private fun handleSharedImage(intent: Intent, conversationId: UUID?) {
        val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        GlobalEventDispatcher.dispatch {
            // A null URI still dispatches, but no listener method is called.
            if (imageUri != null) it.onExternalShareSingleImageAction(imageUri, conversationId)
        }
    }

    private fun handleSharedVideo(intent: Intent, conversationId: UUID?) {
        val videoUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        GlobalEventDispatcher.dispatch {
            if (videoUri != null) it.onExternalShareSingleVideoAction(videoUri, conversationId)
        }
    }
}
