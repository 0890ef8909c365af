/*
 * Shows a run of messages from one interlocutor as a single block, with a shared profile picture,
 * name label and time label above a stack of MessageCell views. The constructor injects the
 * services, starts the picture load, fills in the name and wraps the first message in a
 * MessageCell. Later messages come in through appendMessage, which accepts only TEXT messages from
 * the same interlocutor and adds them at the top or bottom of the stack. containingMessageCells is
 * kept in the same order as the stacked views, and markAsDelivered and the related-message getters
 * rely on that. The cell listens for global events from attach until detach, so it can reload the
 * picture when this interlocutor's picture changes.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.resolveAsLocalDateTime
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.setFromFilePath
import java.util.UUID
import javax.inject.Inject
import kotlinx.android.synthetic.main.message_group_cell.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime

@BindsToLayout(R.layout.message_group_cell)
class MessageGroupCell(private val activity: Activity, private val message: Message, delivered: Boolean, isAppend: Boolean) : CustomControl(activity), IGlobalEvents {

    /**
     * Set once in init from the constructor flag and never changed afterwards.
     */
    val wasAppend : Boolean

    @Inject
    lateinit var conversationService: IConversationService

    @Inject
    lateinit var mediaService: IMediaService

    /**
     * Index 0 matches the top child of messageGroupCellMessagesArea, and the last entry matches
     * the bottom child.
     */
    private val containingMessageCells = arrayListOf<MessageCell>()

    val lastRelatedMessage : Message?
        get() = containingMessageCells.lastOrNull()?.relatedMessage

    val relatedMessages : List<Message>
        get() = containingMessageCells.map { it.relatedMessage }

    init {
        this.wasAppend = isAppend
        // Must run before setProfilePicture and the name lookup, because both read lateinit
        // services that are unset until injection.
        GlobalState.servicesComponentGraph.inject(this)

        setProfilePicture()
        messageGroupCellUserNameLabel.text = conversationService.getInterlocutorNameFromCache(message)

        val messageCell = MessageCell(activity, message, delivered, isAppend)
        appendOrPrependCell(messageCell, isAppend)

        setTime(message.createdOn)
    }

    private fun setTime(createdOn: DateTime) {
        // Converts to local time and prints 24-hour clock text, for example a local time of 2:05
        // PM shows as 14:05.
        messageGroupCellMessagesTimeLabel.text = createdOn.resolveAsLocalDateTime().toString("HH:mm")
    }

    private fun setProfilePicture() {
        val pictureDiameter = 40.dipToPixels(activity)

        // The view update inside the callback is wrapped in onUi before the image is set.
        mediaService.getProfilePicture(message.interlocutorId, pictureDiameter) { path ->
            onUi {
                messageGroupCellProfileImage.setFromFilePath(path)
            }
        }
    }

    fun appendMessage(newMessage: Message, delivered : Boolean, append : Boolean = true) {

        if (newMessage.type != MessageType.TEXT) {
            throw ShitHappensException("Only messages of TEXT type are allowed to be added to existing MessageGroupCell.")
        }

        // last() cannot fail here, because init always adds one cell before appendMessage can be
        // called.
        if (newMessage.interlocutorId != containingMessageCells.last().relatedMessage.interlocutorId) {
            throw ShitHappensException("Cannot append a message to a cell with a different interlocutor.")
        }

        val messageCell = MessageCell(activity, newMessage, delivered, append)
        appendOrPrependCell(messageCell, append)

        // The label follows the message added most recently, so prepending an older message sets
        // it to that older time.
        setTime(newMessage.createdOn)
    }

    /**
     * Both branches update the view and the list at the same position, which keeps their orders
     * aligned.
     */
    private fun appendOrPrependCell(cell : MessageCell, append: Boolean) {
        if (append) {
            messageGroupCellMessagesArea.addView(cell)
            containingMessageCells.add(cell)
        } else {
            messageGroupCellMessagesArea.addView(cell, 0)
            containingMessageCells.add(0, cell)
        }
    }

    fun markAsDelivered(messageId: UUID) {
        // Looks up the first cell whose message id matches, and throws if this group holds no such
        // message.
        val messageCell = containingMessageCells.firstOrNull { it.relatedMessage.id == messageId }
                ?: throw ShitHappensException("I don't contain a message with id ${messageId}")

        messageCell.markAsDelivered()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribing here and unsubscribing on detach limits event delivery to the time the view
        // is in a window.
        GlobalEventDispatcher.subscribe(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        GlobalEventDispatcher.unsubscribe(this)
    }

    override fun onProfilePictureUpdated(userId: UUID) {
        // Events for other users are ignored.
        if (message.interlocutorId != userId) {
            return
        }

        // The reload is launched on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            setProfilePicture()
        }
    }
}
