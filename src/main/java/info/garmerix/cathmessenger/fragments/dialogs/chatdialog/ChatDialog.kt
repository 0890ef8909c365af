/*
 * Shows one conversation as a scrolling thread of grouped message cells, lets the user send text,
 * and reacts to global events such as incoming messages, delivery receipts, typing notices and
 * membership changes. Setup in onActivityCreated resolves the conversation id first, because the
 * service lookups, header label, helper controllers and history load all depend on it. Every
 * message, whether from history, the backend or a notification-bar reply, goes through
 * appendOrPrependMessage. That method chooses between a day delimiter, a join/leave cell, a new
 * group cell or extending the neighbouring group. onDestroyView undoes the event subscription,
 * device registration and global flags that setup established.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import info.garmerix.cathmessenger.CHAT_DIALOG_IS_LAUNCHED
import info.garmerix.cathmessenger.CURRENT_CHAT_DIALOG_CONVERSATION_ID
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.MainActivity
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.annotations.HasOwnMenu
import info.garmerix.cathmessenger.appsettings.settings.LastConversationIdSetting
import info.garmerix.cathmessenger.backend.request.NotifyIsTypingRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.customcontrols.DayDelimiter
import info.garmerix.cathmessenger.customcontrols.MessageCell
import info.garmerix.cathmessenger.customcontrols.MessageGroupCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.conversation.withoutMe
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.onTextChanged
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.showYesNoMessageBox
import info.garmerix.cathmessenger.isEmpty
import info.garmerix.cathmessenger.get
import info.garmerix.cathmessenger.persist
import info.garmerix.cathmessenger.hasValue
import info.garmerix.cathmessenger.isOfTypeJoinOrLeave
import info.garmerix.cathmessenger.toDisplayedName
import info.garmerix.cathmessenger.asIContainInterlocutorIdAnonymousType
import info.garmerix.cathmessenger.resolveAsLocalDateTime
import kotlinx.android.synthetic.main.fragment_chat.*
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.inject.Inject

/**
 * Implements IGlobalEvents so GlobalEventDispatcher can call the on… handlers below; each handler
 * first drops events that belong to another conversation.
 */
@BindsToLayout(layoutId = R.layout.fragment_chat)
@HasOwnMenu(menuId = R.menu.chat_dialog_menu)
class ChatDialog : DialogFragment(), IGlobalEvents {

    override val fragmentName = "ChatDialog"

    /**
     * May be set by the caller before the dialog starts; if it is left empty,
     * setProperConversationId falls back to the persisted last conversation id.
     */
    var conversationId: UUID = uuidEmpty()
    /**
     * Names of interlocutors currently typing, in the order they started; the contains checks keep
     * each name at most once.
     */
    private val isTypingInterlocutorNames = ArrayList<String>()
    private lateinit var userCredentials: Credential
    /**
     * Group cells in on-screen order, index 0 being the topmost, kept in step with the view
     * insertions so first/last are the top/bottom groups. Join/leave cells and day delimiters are
     * added to the layout but not to this list.
     */
    private val allMessageGroupCells = ArrayList<MessageGroupCell>()
    private lateinit var mediaSectionController: MediaSectionController
    @Inject lateinit var conversationService: IConversationService
    @Inject lateinit var messageService: IMessageService
    /**
     * Set after a join/leave notice so the next regular message opens a new group instead of
     * merging into the group on the other side of the notice.
     */
    private var shouldBreakCurrentGroupCellOnNextIteration = false
    private var interlocutors: List<Interlocutor>? = null
    private lateinit var conversation: Conversation
    private lateinit var messageSeenDetector: UnreadMessagesScanner
    private lateinit var interlocutorsManager: InterlocutorsManager

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Global flag, cleared again in onDestroyView.
        CHAT_DIALOG_IS_LAUNCHED = true

        // Injection has to happen before any use of conversationService or messageService below.
        GlobalState.servicesComponentGraph.inject(this)

        (activity as MainActivity).hideAddConversationButton()

        // Must run before the global id is published and before the service lookups, since it may
        // replace an empty id with the persisted one, or throw if neither is set.
        setProperConversationId()
        CURRENT_CHAT_DIALOG_CONVERSATION_ID = conversationId
        userCredentials = activity.getCredentials()
        conversation = conversationService[conversationId]

        interlocutors = conversationService.getInterlocutors(conversationId, includingThoseWhoLeftConversation = true)

        chatDialogSendMessageButton.setOnClickListener { sendTextTypeMessage() }

        chatDialogMessageTextbox.onTextChanged { handleIsTyping(it) }

        chatDialogMessageTextbox.setOnClickListener { scrollConversationToBottom() }
        chatDialogMessageTextbox.setOnFocusChangeListener { _, _ -> scrollConversationToBottom() }

        GlobalEventDispatcher.subscribe(this)

        mediaSectionController = MediaSectionController(this)
        interlocutorsManager = InterlocutorsManager(this)
        messageSeenDetector = UnreadMessagesScanner(this)

        setChatWithLabel()
        loadHistory()
        GlobalEventDispatcher.dispatch { it.onChatWindowLaunched(conversationId) }
        conversationService.registerActiveDevice(conversationId)
    }

    override fun onNewMessageReceived(message: Message) {
        super.onNewMessageReceived(message)
        if (message.conversationId != conversationId) return

        onUI { appendOrPrependMessage(message, isDimmed = false, shouldScrollAfterwards = true) }
    }

    override fun onMessageReplyFromNotificationBar(repliedToConversationId: UUID, repliedToInterlocutorId: UUID, message: Message) {
        if (repliedToConversationId != conversationId) return

        onUI { appendOrPrependMessage(message, isDimmed = false, shouldScrollAfterwards = true) }
    }

    override fun onMessageDelivered(messageId: UUID, conversationId: UUID) {
        if (conversationId != this.conversationId) return

        // Finds the group cell holding the delivered message; a receipt for a message not
        // currently displayed is ignored.
        val cell = allMessageGroupCells
                .firstOrNull { x -> x.relatedMessages.map { y -> y.id }.contains(messageId) } ?: return
        onUI { cell.markAsDelivered(messageId) }
    }

    override fun onUserTyping(conversationId: UUID, interlocutorId: UUID, isTyping: Boolean) {
        if (this.conversationId != conversationId) return

        onUI { showOrHideInterlocutorIsTypingLabel(interlocutorId, isTyping) }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        GlobalEventDispatcher.unsubscribe(this)
        // Reverses registerActiveDevice from onActivityCreated for the same conversation id.
        conversationService.deregisterActiveDevice(conversationId)
        mediaSectionController.dispose()
        interlocutorsManager.dispose()

        CHAT_DIALOG_IS_LAUNCHED = false
        // Reset to empty so that code reading the global no longer sees this conversation as open.
        CURRENT_CHAT_DIALOG_CONVERSATION_ID = uuidEmpty()

        // Detaches messageSeenDetector from the scroll view's observer so it is not called after
        // the view is gone.
        chatDialogScrollView.viewTreeObserver.removeOnScrollChangedListener(messageSeenDetector)
    }

    override fun onMediaMessageSent(message: Message) {
        if (message.conversationId != conversationId) return

        // Own outgoing messages are added dimmed, as after a successful text send; cells receive
        // the inverse flag (!isDimmed).
        appendOrPrependMessage(message, isDimmed = true, shouldScrollAfterwards = true)
    }

    override fun onImageMessageFinishedRendering(isAppend: Boolean) {
        if (isAppend) scrollConversationToBottom()
    }

    override fun onActivityResume() {
        // Uses a longer 2000 ms delay than the 400 ms default, giving the resumed layout more time
        // before scrolling.
        scrollConversationToBottom(2000)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.chatMenuDeleteConversation -> deleteConversation()
            R.id.chatMenuMarkAllAsRead -> markAllAsRead()
            R.id.chatMenuLeaveConversation -> interlocutorsManager.leaveConversation()
            R.id.chatMenuAddNewInterlocutor -> interlocutorsManager.addNewInterlocutor()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onInterlocutorLeftConversation(interlocutorId: UUID, conversationId: UUID) {
        if (conversationId != this.conversationId) return

        onUI { setChatWithLabel() }
    }

    override fun onInterlocutorAddedToConversation(interlocutorId: UUID, conversationId: UUID) {
        if (conversationId != this.conversationId) return

        onUI { setChatWithLabel() }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The initiator may delete but not leave the conversation; everyone else may leave but not
        // delete.
        if (conversation.isInitiatedByMe(activity) && menu != null) {
            menu.removeItem(R.id.chatMenuLeaveConversation)
        }
        if (!conversation.isInitiatedByMe(activity) && menu != null) {
            menu.removeItem(R.id.chatMenuDeleteConversation)
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onConversationDeleted(conversationId: UUID) {
        if (conversationId != this.conversationId) return

        (activity as MainActivity).doBack()
    }

    private fun markAllAsRead() {
        conversationService.markAllMessagesAsRead(conversationId)
        Toast.makeText(activity, R.string.all_messages_marked_as_read, Toast.LENGTH_LONG).show()
    }

    private fun deleteConversation() {
        // The backend deletion runs only after the user confirms in the yes/no box.
        activity.showYesNoMessageBox(R.string.are_you_sure_conversation_delete, {
            conversationService.deleteConversationWithBackend(conversationId)
        })
    }

    /**
     * Delayed so newly added cells are laid out before scrolling. Each call starts its own Timer,
     * which ends once it has fired. The scroll view may already be gone when the task fires, hence
     * the null check.
     */
    private fun scrollConversationToBottom(delay: Long = 400) {
        val timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                onUI {
                    chatDialogScrollView?.let { chatDialogScrollView.fullScroll(View.FOCUS_DOWN) }
                }
                timer.cancel()
            }
        }, delay)
    }

    private fun sendTextTypeMessage() {
        val textMessage = chatDialogMessageTextbox.text.toString()

        // Blank or whitespace-only input sends nothing and leaves the text box as it is.
        if (textMessage.isBlank()) return

        val message = buildMessage(textMessage)
        // Shows the progress bar and hides the send button while the request is pending; both
        // callbacks restore them.
        chatDialogSendMessageProgressBar.fade()
        chatDialogSendMessageButton.fade(false)

        val responseHandler = object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                // The message is added to the thread only after the backend reports success; on
                // error, only the sending state is reset.
                appendOrPrependMessage(message, isDimmed = true, shouldScrollAfterwards = true)
                chatDialogMessageTextbox.hint = getString(R.string.enter_your_message_here)
                chatDialogSendMessageProgressBar.fade(false)
                chatDialogSendMessageButton.fade()
            }

            override fun onError(error: BackendError) {
                chatDialogMessageTextbox.hint = getString(R.string.enter_your_message_here)
                chatDialogSendMessageProgressBar.fade(false)
                chatDialogSendMessageButton.fade()
            }
        }

        // The text box is cleared right after the call without waiting for the callback, so this
        // hint is what the empty box shows while sending.
        chatDialogMessageTextbox.hint = getString(R.string.sending_message)
        messageService.persistAndSend(message, forgetSource = false, callbacks = responseHandler)
        chatDialogMessageTextbox.setText(null)

    }

    private fun buildMessage(textMessage: String): Message {
        return Message.asTextType(conversationId, userCredentials.userId, textMessage)
    }

    private fun setChatWithLabel() {
        val activeInterlocutors = conversationService.getInterlocutors(conversationId, includingThoseWhoLeftConversation = false)
        // Uses only interlocutors still in the conversation and drops the current user, e.g. two
        // remaining partners give "<chat_with>: A, B".
        val caption = getString(R.string.chat_with) + ": " + activeInterlocutors.withoutMe(activity).joinToString { it.toDisplayedName() }
        chatDialogHeaderLabel.text = caption
    }

    private fun setProperConversationId() {
        val lastConversationId = LastConversationIdSetting().get(activity)

        // Three cases: both ids empty throws; an empty dialog id with a stored one reuses the
        // stored id; a set dialog id is persisted so a later launch without an id reopens it.
        if (conversationId.isEmpty && lastConversationId.isEmpty) throw ShitHappensException("Conversation ID were not set!")
        if (conversationId.isEmpty && lastConversationId.hasValue) this.conversationId = lastConversationId
        else if (conversationId.hasValue) LastConversationIdSetting(conversationId).persist(activity)
    }

    private fun showOrHideInterlocutorIsTypingLabel(interlocutorId: UUID, isTyping: Boolean) {
        // Names come from the service's cache, so two interlocutors with the same display name
        // share one entry in the typing list.
        val interlocutorName = interlocutorId.asIContainInterlocutorIdAnonymousType().let { conversationService.getInterlocutorNameFromCache(it) }

        if (isTyping && !isTypingInterlocutorNames.contains(interlocutorName)) {
            isTypingInterlocutorNames.add(interlocutorName)
        }

        if (!isTyping && isTypingInterlocutorNames.contains(interlocutorName)) {
            isTypingInterlocutorNames.remove(interlocutorName)
        }

        // Fades the header out, applies the new text when the fade ends, then fades it back in.
        fun setLabel(labelSettingAction: () -> Unit) {
            onUI {
                chatDialogHeaderLabel.fade(inOrOut = false, onEnd = {
                    labelSettingAction()
                    chatDialogHeaderLabel.fade(true)
                })
            }
        }

        // Once nobody is typing, the header goes back to the "chat with" caption.
        if (isTypingInterlocutorNames.none()) {
            setLabel { setChatWithLabel() }
            return
        }

        // E.g. names A and B give "A, B <is_typing>".
        val caption = isTypingInterlocutorNames.joinToString() + " " + getString(R.string.is_typing)
        setLabel { chatDialogHeaderLabel.text = caption }
    }

    @Synchronized private fun handleIsTyping(textBoxValue: String) {
        // Only notify when typing starts or the text box gets cleared
        if (textBoxValue.length > 1 && textBoxValue != stringEmpty()) return

        RestClient(activity, NotifyIsTypingRequest(conversationId, !textBoxValue.isBlank()))
                .getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
                    override fun onSuccess(response: Unit) {}
                })
    }

    private fun loadHistory() {
        // Takes the latest 30 messages and appends them in list order, scrolling to the bottom.
        val initialHistory = messageService.getLatest(conversationId, 30)

        initialHistory.forEach { message -> appendOrPrependMessage(message, false, shouldScrollAfterwards = true) }
        // An empty conversation creates no LoadHistoryController, since there is no first message
        // to anchor older loads on. Older messages are prepended one by one at the top without
        // scrolling, so for a batch [m1, m2] m2 ends up above m1.
        if (initialHistory.any()) LoadHistoryController(this, initialHistory.first()) { olderMessages ->
            olderMessages.forEach { olderMessage -> appendOrPrependMessage(olderMessage, false, append = false, shouldScrollAfterwards = false) }
        }
    }

    /**
     * Synchronized because it mutates allMessageGroupCells and the break flag from several callers
     * (history, send callbacks, events).
     */
    @Synchronized private fun appendOrPrependMessage(message: Message, isDimmed: Boolean, append: Boolean = true, shouldScrollAfterwards: Boolean) {
        // The delimiter is checked against the neighbouring group before grouping; if one was
        // inserted, the message must start a new group.
        val dayDelimiterWasAppended = appendDayDelimiterIfRequired(message, append)

        if (message.isOfTypeJoinOrLeave()) {
            appendJoinOrLeaveMessage(append, message)
            shouldBreakCurrentGroupCellOnNextIteration = true
        } else if (shouldBreakCurrentGroupCellOnNextIteration ||
                // A new group starts unless the message continues the neighbouring text group of the same sender
                getLastMessageGroupCell(append)?.let {
                    it.lastRelatedMessage?.interlocutorId != message.interlocutorId
                            || message.type != MessageType.TEXT
                            || it.wasAppend != append
                            || dayDelimiterWasAppended
                } ?: true) {

            val newMessageGroupCell = MessageGroupCell(activity, message, !isDimmed, append)

            // Prepended cells go to index 0 in both the layout and the list, so the two stay in
            // the same order.
            if (append) view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(newMessageGroupCell)
            else view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(newMessageGroupCell, 0)
            if (append) allMessageGroupCells.add(newMessageGroupCell)
            else allMessageGroupCells.add(0, newMessageGroupCell)

            shouldBreakCurrentGroupCellOnNextIteration = false
        } else {
            // Not null here, because a missing neighbour makes the condition above true and takes
            // the other branch.
            getLastMessageGroupCell(append)!!.appendMessage(message, !isDimmed, append)
        }

        if (shouldScrollAfterwards) scrollConversationToBottom()
    }

    private fun appendJoinOrLeaveMessage(append: Boolean, message: Message) {
        val messageCell = MessageCell(activity, message, true, append)
        if (append) view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(messageCell)
        else view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(messageCell, 0)
    }

    /**
     * Returns the group at the insertion end: the bottom group when appending, the top group when
     * prepending, or null when there are none.
     */
    private fun getLastMessageGroupCell(append: Boolean): MessageGroupCell? {
        if (allMessageGroupCells.none()) return null

        return if (append) allMessageGroupCells.last() else allMessageGroupCells.first()
    }

    private fun appendDayDelimiterIfRequired(currentMessage: Message, append: Boolean): Boolean {
        // No neighbouring group, or a neighbour message without a creation time, means no
        // delimiter is added.
        val lastMessage = getLastMessageGroupCell(append)?.lastRelatedMessage ?: return false

        val lastMessageCreatedOn =
                lastMessage.createdOn?.resolveAsLocalDateTime()
                ?: return false

        val currentMessageCreatedOn =
                currentMessage.createdOn.resolveAsLocalDateTime()

        // E.g. neighbour at 23:50 and current message at 00:10 the next day gives different dates,
        // so a delimiter is added.
        if (lastMessageCreatedOn.toLocalDate() == currentMessageCreatedOn.toLocalDate()) return false

        // Carries the current message's date. When prepending, the message itself is then inserted
        // at index 0, so it sits above this delimiter.
        val delimiterCell = DayDelimiter(activity, currentMessageCreatedOn.toLocalDate())
        if (append) view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(delimiterCell)
        else view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea).addView(delimiterCell, 0)
        return true
    }
}
