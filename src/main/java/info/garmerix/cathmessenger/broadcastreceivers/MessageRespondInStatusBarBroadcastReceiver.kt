/*
 * Handles the reply typed into a message notification. It reads the conversation and interlocutor
 * ids from the intent extras and the text from RemoteInput. It then builds a text Message from the
 * signed-in user and hands it to the message service. On success it posts a silent confirmation,
 * tells listeners through GlobalEventDispatcher and removes the confirmation after a delay.
 * messageService is set only by the inject call at the start of onReceive.
 */
package info.garmerix.cathmessenger.broadcastreceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.statusbar.CHANNEL_ID
import info.garmerix.cathmessenger.statusbar.REPLY_INTENT_CONVERSATION_ID_KEY
import info.garmerix.cathmessenger.statusbar.REPLY_INTENT_INTERLOCUTOR_ID_KEY
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.inject.Inject

class MessageRespondInStatusBarBroadcastReceiver : BroadcastReceiver() {

    @Inject
    lateinit var messageService: IMessageService

    override fun onReceive(context: Context, intent: Intent) {
        // Injected on receipt, not at construction: a host may build manifest receivers before the
        // application has made its graphs.
        GlobalState.servicesComponentGraph.inject(this)
        // Both extras must hold UUID text; a missing extra becomes the string "null", which
        // UUID.fromString rejects with IllegalArgumentException.
        val interlocutorId = UUID.fromString(intent.extras?.get(REPLY_INTENT_INTERLOCUTOR_ID_KEY).toString())
        val convId = UUID.fromString(intent.extras?.get(REPLY_INTENT_CONVERSATION_ID_KEY).toString())
        // If the intent carries no RemoteInput results, nothing is sent.
        val response= RemoteInput.getResultsFromIntent(intent) ?: return
        // This key must match the result key of the RemoteInput the notification was built with,
        // or the text reads as "null".
        val message = response.getCharSequence("REPLY_CONTENT_TEXT").toString()
        // Blank or whitespace-only text is never sent, as in the chat.
        if (message.isBlank()) return
        val msg = getMessage(context, convId, message)

        messageService.persistAndSend(msg, false, object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                // Sound and vibration are cleared on this builder so the confirmation posts
                // quietly.
                val notificationSent = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setSound(null)
                        .setVibrate(null)
                        .setContentText(context.getString(R.string.reply_successful))
                        .build()

                val manager = NotificationManagerCompat.from(context)
                // The tag and id are the same pair the timer cancels later; a notification already
                // shown under that pair is replaced.
                manager.notify(CHANNEL_ID, convId.hashCode(), notificationSent)

                // Listeners get the conversation id, the interlocutor id and the Message that was
                // sent.
                GlobalEventDispatcher.dispatch {
                    it.onMessageReplyFromNotificationBar(convId, interlocutorId, msg)
                }

                // The confirmation is removed after 3000 ms; the timer's thread then ends.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        manager.cancel(CHANNEL_ID, convId.hashCode())
                        timer.cancel()
                    }
                }, 3000)
            }
        })
    }

    /**
     * The sender is the user id from the stored credentials; the conversation and text come from
     * the caller.
     */
    private fun getMessage(context: Context, conversationId: UUID, textContent: String): Message {
        val senderId = getCredentials(context).userId
        return Message.asTextType(conversationId, senderId, textContent)
    }
}
