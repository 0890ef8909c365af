/*
 * Everything is set up once in init, after the services are injected: it loads the conversation's
 * members, writes their joined names, then requests the first member's picture and the unread
 * count. After that the row changes only through global events. Messages seen in this conversation
 * make it reread the unread count. A picture update for the first member reloads the picture.
 * interlocutorIds is fixed in init, and both the picture load and the picture event check read it.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.setFromFilePath
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.toDisplayedName
import java.util.UUID
import javax.inject.Inject
import kotlinx.android.synthetic.main.conversation_cell.view.*

/**
 * One row of the conversation list: the other members' names, the first one's picture and the
 * number of unread messages.
 */
@BindsToLayout(R.layout.conversation_cell)
class ConversationCell(private val activity: Activity, val conversationId: UUID) : CustomControl(activity), IGlobalEvents {

    // Read at click time, so it can be set after construction; while null, clicks do nothing.
    var onSelected: ((UUID) -> Unit)? = null

    @Inject
    lateinit var conversationService: IConversationService

    @Inject
    lateinit var messageService: IMessageService

    @Inject
    lateinit var mediaService: IMediaService

    // The other members; those who left are shown only when nobody else remains.
    private val interlocutorIds: List<UUID>

    init {
        // Must run before any service is used below.
        GlobalState.servicesComponentGraph.inject(this)

        // ifEmpty runs the second query only when the first gives no members. For example, when
        // the only other member has left, the row shows that member's name instead of an empty
        // label.
        val interlocutors = conversationService.getInterlocutors(conversationId, false)
                .ifEmpty { conversationService.getInterlocutors(conversationId, true) }
        interlocutorIds = interlocutors.map { it.id }

        // joinToString separates with ", " by default, so two members give a label such as "Ann
        // Lee, Bob".
        conversationCellNameLabel.text = interlocutors.joinToString { it.toDisplayedName() }
        conversationCellWrapper.setOnClickListener { onSelected?.invoke(conversationId) }

        setProfilePicture()
        setUnreadCount()
    }

    private fun setProfilePicture() {
        // With no members, no picture is requested and the view keeps whatever the layout set.
        val interlocutorId = interlocutorIds.firstOrNull() ?: return
        // At density 2.0 this requests an 80-pixel picture.
        val pictureDiameter = 40.dipToPixels(activity)

        mediaService.getProfilePicture(interlocutorId, pictureDiameter) { path ->
            onUi {
                conversationCellProfilePicture.setFromFilePath(path)
            }
        }
    }

    private fun setUnreadCount() {
        // The count is read here on the calling thread, and only the label change goes through
        // onUi.
        val unreadCount = conversationService.getUnreadMessagesCount(conversationId)

        onUi {
            conversationCellUnreadCountLabel.text = unreadCount.toString()
            if (unreadCount > 0) conversationCellUnreadCountLabel.show() else conversationCellUnreadCountLabel.hide()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribed only while attached, like the other cells.
        GlobalEventDispatcher.subscribe(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        GlobalEventDispatcher.unsubscribe(this)
    }

    override fun onMessagesSeenByMe(seenMessages: List<Message>) {
        // The count is reread from the service rather than reduced by the number of seen messages.
        if (seenMessages.none { it.conversationId == conversationId }) return

        setUnreadCount()
    }

    override fun onProfilePictureUpdated(userId: UUID) {
        // Only the first member's picture is shown, so updates for any other member are ignored.
        if (interlocutorIds.firstOrNull() != userId) return

        setProfilePicture()
    }
}
