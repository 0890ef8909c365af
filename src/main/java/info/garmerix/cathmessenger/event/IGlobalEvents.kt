/*
 * Declares each event that GlobalEventDispatcher can deliver, with empty default bodies so a
 * listener overrides only the events it cares about. A sender calls dispatch with a lambda that
 * invokes one of these methods, and every subscriber runs that lambda in turn.
 */
package info.garmerix.cathmessenger.event

import android.content.Intent
import android.net.Uri

import info.garmerix.cathmessenger.models.Message

import java.util.UUID

@Suppress("unused")
interface IGlobalEvents {
    fun onNewMessageReceived(message: Message) { }

    fun onMessageDeleted(message: Message) { }

    fun onMessageUpdated(message: Message) { }

    fun onMessageDelivered(messageId: UUID, conversationId: UUID) { }

    fun onProfilePictureUpdated(userId: UUID) { }

    fun onConversationDeleted(conversationId: UUID) { }

    fun onImageMessageFinishedRendering(isAppend: Boolean) { }

    fun onConversationRequested(conversationId: UUID) { }

    fun onUserTyping(conversationId: UUID, interlocutorId: UUID, isTyping: Boolean) { }

    fun onActivityResume() { }

    fun onChatWindowLaunched(conversationId: UUID) { }

    fun onInterlocutorLeftConversation(interlocutorId: UUID, conversationId: UUID) { }

    fun onInterlocutorAddedToConversation(interlocutorId: UUID, conversationId: UUID) { }

    fun onMessagesSeenByInterlocutor(seenMessageIds: List<UUID>, interlocutorId: UUID, conversationId: UUID) { }

    fun onMessagesSeenByMe(seenMessages: List<Message>) { }

    /**
     * This is the only callback that returns a value, false by default. Since dispatch's invoker
     * returns Unit, a sender has to capture the result inside its own lambda to use it.
     */
    fun onBackButtonRequested(): Boolean { return false }

    fun onNewMessageNotificationDismissed(messageId: UUID) { }

    fun onConversationLeftByMe(conversationId: UUID) { }

    fun onMessageReplyFromNotificationBar(repliedToConversationId: UUID, repliedToInterlocutorId: UUID, message: Message) { }

    fun onBackendRequestServerTimeout() { }

    fun onNetworkStateChanged(lastTimeWasConnected: Boolean, nowIsConnected: Boolean) { }

    fun onMediaMessageSent(message: Message) { }

    /**
     * conversationId is nullable in both share callbacks, so listeners must handle a share that
     * names no conversation.
     */
    fun onExternalShareSingleImageAction(imageUri: Uri, conversationId: UUID?) { }

    fun onExternalShareSingleVideoAction(videoUri: Uri, conversationId: UUID?) { }

    fun onMainActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) { }
}
