package info.garmerix.cathmessenger.statusbar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import info.garmerix.cathmessenger.APP_IS_IN_FOREGROUND
import info.garmerix.cathmessenger.CHAT_DIALOG_IS_LAUNCHED
import info.garmerix.cathmessenger.CURRENT_CHAT_DIALOG_CONVERSATION_ID
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.MainActivity
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.appsettings.settings.LastConversationIdSetting
import info.garmerix.cathmessenger.asIContainInterlocutorIdAnonymousType
import info.garmerix.cathmessenger.broadcastreceivers.MessageRespondInStatusBarBroadcastReceiver
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.get
import info.garmerix.cathmessenger.isEmpty
import info.garmerix.cathmessenger.isOfTypeJoinOrLeave
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService

import java.util.UUID

import javax.inject.Inject

/**
 * Displays messages as notifications and allows Direct Reply
 */
class StatusBarNotificationsController private constructor(private val context: Context) :
    IGlobalEvents {
    companion object {
        lateinit var instance: StatusBarNotificationsController

        /**
         * Each call replaces instance with a new controller. Reading instance before the first
         * call throws.
         */
        @Synchronized
        fun init(context: Context) {
            instance = StatusBarNotificationsController(context)
        }
    }

    @Inject
    lateinit var conversationService: IConversationService

    @Inject
    lateinit var messageService: IMessageService

    /**
     * Maps getCacheKey to the messages currently shown in that conversation's notification.
     */
    private val existingNotificationsOfTypeNewMessage =
        mutableMapOf<String, MutableList<Message>>()
    
    init {
        // Services must be injected before any event handler runs, so subscribing comes last.
        GlobalState.servicesComponentGraph.inject(this)
        createNotificationChannel()
        
        Log.i(SERVICE_TAG, "Instance started...")

        GlobalEventDispatcher.subscribe(this)

        // A swiped-away notification's delete intent arrives here and is dispatched as a dismissal.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = GlobalEventDispatcher.dispatch {
                it.onNewMessageNotificationDismissed(intent.getSerializableExtra(INTENT_NEW_MESSAGE_MESSAGE_ID_KEY) as UUID)
            }
        }, IntentFilter(INTENT_ACTION_CANCEL_NEW_MESSAGE_NOTIFICATION))
    }

    override fun onNewMessageReceived(message: Message) {
        Log.i(SERVICE_TAG, "Message received in StatusBarNotificationsController")
        // Join and leave messages never produce a notification.
        if (message.isOfTypeJoinOrLeave()) return

        //show message as notification if:
        // - its not sent by me, and
        // - it has not yet been seen by me
        // - it makes sense to show it (not if the user is currently viewing
        //   that same conversation)
        if (!message.isMine(context) && !message.seenByMe && !(
                    APP_IS_IN_FOREGROUND && CHAT_DIALOG_IS_LAUNCHED &&
                            (if (CHAT_DIALOG_IS_LAUNCHED) {
                                CURRENT_CHAT_DIALOG_CONVERSATION_ID == message.conversationId
                            } else {
                                true
                            })
                    )
        ) showMessageNotification(message)
    }

    private fun showMessageNotification(message: Message) {
        // This must run before the message is added to the cache below, or the new message would
        // appear twice in the text.
        val text = getContentText(message)
        val interlocutorName = conversationService.getInterlocutorNameFromCache(
            message.interlocutorId.asIContainInterlocutorIdAnonymousType()
        )
        val largeIcon =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_account_bitmap)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(interlocutorName)
            .setContentText(text)
            //show expanded text content in the popup if there are more messages from the
            //same conversation
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setLargeIcon(largeIcon)
            .setVibrate(longArrayOf(1000, 1000))
            .setSmallIcon(R.drawable.ic_account_bitmap)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(getIntent(message.id, message.conversationId))
            //close the popup on tap
            .setAutoCancel(true)
            //if user swipes the notification popup, eg. Wanting to close
            //it, call for status bar notification dismiss
            .setDeleteIntent(getCancelIntent(message.id, message.conversationId))

        // Inline Direct Reply with RemoteInput is only available from Android N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.addAction(getReplyButtonAction(message))
        }

        // Tag CHANNEL_ID and id conversationId.hashCode() give each conversation a single
        // notification slot, so a newer message replaces the older one. cancelNotificationById
        // must use the same tag and hash.
        NotificationManagerCompat.from(context).notify(CHANNEL_ID, message.conversationId.hashCode(), builder.build())

        //Cache the messages notification that has just be displayed, so that
        //it can be removed from view in the event that its read somewhere
        //else
        when (existingNotificationsOfTypeNewMessage.containsKey(getCacheKey(message))) {
            true -> existingNotificationsOfTypeNewMessage[getCacheKey(message)]?.add(message)
            else -> existingNotificationsOfTypeNewMessage[getCacheKey(message)] =
                mutableListOf(message)
        }
    }

    /**
     * Notifications are cached in the form interlocutorId|conversationId, so that
     * they can be filtered for in the event that a message originating from this
     * notification was viewed elsewhere.
     */
    private fun getCacheKey(message: Message): String {
        // removeNotificationsOfConversationId matches keys by substring, so the conversationId
        // must stay in this string.
        return "${message.interlocutorId}|${message.conversationId}"
    }

    private fun getContentText(message: Message): String {
        return when (existingNotificationsOfTypeNewMessage.containsKey(getCacheKey(message))) {
            // The new message comes first, then the cached ones newest first. With A at 10:00 and
            // B at 10:05 cached, a new C gives "C\nB\nA".
            true -> message.content + '\n' + existingNotificationsOfTypeNewMessage[getCacheKey(
                message
            )]?.sortedByDescending { msg ->
                msg.createdOn
            }?.joinToString("\n") { msg -> msg.content }
            else -> message.content
        }
    }

    private fun getIntent(messageId: UUID, conversationId: UUID): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra(INTENT_NEW_MESSAGE_MESSAGE_ID_KEY, messageId)
            putExtra("ACTION", INTENT_NEW_MESSAGE_ACTION_CODE)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // The request code is the conversation's, like the notification's id, so FLAG_CANCEL_CURRENT
        // cancels only the intent of the notification that this one replaces.
        return PendingIntent.getActivity(
            context,
            conversationId.hashCode(),
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    /**
     * Broadcast sent when the user dismisses the notification
     */
    private fun getCancelIntent(messageId: UUID, conversationId: UUID): PendingIntent {
        val intent = Intent(INTENT_ACTION_CANCEL_NEW_MESSAGE_NOTIFICATION).apply {
            putExtra(INTENT_NEW_MESSAGE_MESSAGE_ID_KEY, messageId)
        }
        return PendingIntent.getBroadcast(
            context, conversationId.hashCode(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    private fun getReplyButtonAction(message: Message): NotificationCompat.Action {
        val intent = Intent(context, MessageRespondInStatusBarBroadcastReceiver::class.java).apply {
            // The explicit component delivers to that receiver.
            action = INTENT_ACTION_REPLY
            putExtra(REPLY_INTENT_INTERLOCUTOR_ID_KEY, message.interlocutorId.toString())
            putExtra(REPLY_INTENT_CONVERSATION_ID_KEY, message.conversationId.toString())
        }
        //This item is returned from the Direct Reply dialog
        val replyKey = RemoteInput.Builder("REPLY_CONTENT_TEXT")
            .setLabel(context.getString(R.string.reply))
            .build()
        // Each message gets its own request code, so each notification keeps its own reply intent.
        // FLAG_UPDATE_CURRENT refreshes the extras if two ids hash alike.
        val replyIntent =
            PendingIntent.getBroadcast(
                context,  //request code is unique per message
                message.id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // The typed text comes back in the RemoteInput results under "REPLY_CONTENT_TEXT", so the
        // receiver must read that same key.
        return NotificationCompat.Action.Builder(
            R.drawable.ic_reply_bitmap,
            context.getString(R.string.reply),
            replyIntent
        )
            .addRemoteInput(replyKey)
            .build()
    }

    private fun createNotificationChannel() {
        // Android O and later drop notifications posted to a channel that doesn't exist. Creating
        // an existing channel again is allowed, so this can run on every init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "CMN",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "NOTIFICATIONS"
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Upon a notification status bar reply, the cached messages of the replied
     * conversation are marked as seen by me and dropped from the cache
     */
    override fun onMessageReplyFromNotificationBar(
        repliedToConversationId: UUID,
        repliedToInterlocutorId: UUID,
        message: Message,
    ) {
        val tempMsg = Message()
        tempMsg.interlocutorId = repliedToInterlocutorId
        tempMsg.conversationId = repliedToConversationId
        val key = getCacheKey(tempMsg)

        if (existingNotificationsOfTypeNewMessage.containsKey(key)) {
            // Every message shown in that notification is marked seen, not just the last one.
            // Removing the key then makes the next notification start with fresh text.
            messageService.bulkUpdateMessageSeenByMeState(
                existingNotificationsOfTypeNewMessage[key]!!
            )
            existingNotificationsOfTypeNewMessage.remove(key)
        }
    }

    override fun onNewMessageNotificationDismissed(messageId: UUID) {
        val message = messageService.get(messageId)
        val tempMsg = Message()
        tempMsg.interlocutorId = message.interlocutorId
        tempMsg.conversationId = message.conversationId

        val key = getCacheKey(tempMsg)

        // Once the notification is dismissed, its accumulated text is dropped, so the next
        // notification shows only new messages.
        if (existingNotificationsOfTypeNewMessage.containsKey(key)) {
            existingNotificationsOfTypeNewMessage.remove(key)
        }

        super.onNewMessageNotificationDismissed(messageId)
    }

    /**
     * When re-entering the app with a chat dialog open, the notifications
     * of the last viewed conversation are removed
     */
    override fun onActivityResume() {
        if (!CHAT_DIALOG_IS_LAUNCHED) return
        // A stored value that isn't a UUID throws here.
        val convoId = LastConversationIdSetting().get(context)
        if (convoId.isEmpty) return
        removeNotificationsOfConversationId(convoId)
    }

    /**
     * Message notifications should be cleaned up in status bar if the app's chat dialogs
     * are viewed
     */
    override fun onChatWindowLaunched(conversationId: UUID) {
        removeNotificationsOfConversationId(conversationId)
    }

    private fun removeNotificationsOfConversationId(conversationId: UUID) {
        val keysToRemove = existingNotificationsOfTypeNewMessage.keys.filter {
            it.contains(conversationId.toString())
        }
        // Every matching key cancels the same conversation's notification, so cancel can run more
        // than once.
        keysToRemove.forEach { key ->
            existingNotificationsOfTypeNewMessage.remove(key)
            //cancel the notification from view
            cancelNotificationById(conversationId)
        }
    }

    /**
     * Cancels a notification with a certain conversationId
     */
    private fun cancelNotificationById(id: UUID) {
        NotificationManagerCompat.from(context).cancel(CHANNEL_ID, id.hashCode())
    }
}

/**
 * Also used as the notification tag when posting and cancelling.
 */
const val CHANNEL_ID = "MSG_NOTIFICATION"

const val INTENT_NEW_MESSAGE_MESSAGE_ID_KEY = "MESSAGE_ID"
const val INTENT_NEW_MESSAGE_ACTION_CODE = "NEW_MESSAGE"

const val REPLY_INTENT_INTERLOCUTOR_ID_KEY = "INTERLOCUTOR_ID"
const val REPLY_INTENT_CONVERSATION_ID_KEY = "CONVERSATION_ID"

private const val SERVICE_TAG = "SBNotif_Contr"

private const val INTENT_ACTION_CANCEL_NEW_MESSAGE_NOTIFICATION =
    "info.garmerix.cathmessenger.CANCEL_NEW_MESSAGE_NOTIFICATION"
private const val INTENT_ACTION_REPLY =
    "info.garmerix.cathmessenger.SEND_MESSAGE_FROM_NOTIFICATION"
