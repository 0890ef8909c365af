/*
 * Marks chat messages as seen once they are scrolled into view. Building the scanner injects
 * messageService and registers it on the dialog's scroll view. Each scroll change goes through
 * executeNotOftenThan with 800 and this scanner as the timer holder. A scan collects the
 * MessageCells visible in the scroll view and keeps messages from others that are not yet seen and
 * are not join or leave entries. It sends those to messageService in one bulk update.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.INeedATimer
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.executeNotOftenThan
import info.garmerix.cathmessenger.getAllViews
import info.garmerix.cathmessenger.isOfTypeJoinOrLeave
import info.garmerix.cathmessenger.isViewVisible
import info.garmerix.cathmessenger.customcontrols.MessageCell
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import java.util.Timer
import javax.inject.Inject

class UnreadMessagesScanner(private val chatDialog: ChatDialog) : ViewTreeObserver.OnScrollChangedListener, INeedATimer {

    /**
     * Timer slot required by INeedATimer, handed along with this scanner to executeNotOftenThan.
     */
    override var timer: Timer? = null
    @Inject lateinit var messageService: IMessageService

    init {
        GlobalState.servicesComponentGraph.inject(this)
        // Requires chatDialog.view to exist already when the scanner is constructed.
        chatDialog.view.findViewById<ScrollView>(R.id.chatDialogScrollView)
            .viewTreeObserver.addOnScrollChangedListener(this)
    }

    override fun onScrollChanged() {
        executeNotOftenThan(this, 800) {
            // Any exception during a scan is printed and swallowed, so a failing scan does not
            // propagate out of the scroll callback.
            try {
                scanMessages()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun scanMessages() {
        val messagesArea = chatDialog.view.findViewById<LinearLayout>(R.id.chatDialogMessagesArea)
        val allViews = messagesArea.getAllViews()
        val scrollView = chatDialog.view.findViewById<ScrollView>(R.id.chatDialogScrollView)
        val messages = allViews
            .filter { it is MessageCell &&
                    it.isViewVisible(scrollView)}
            .map{ (it as MessageCell).relatedMessage }
        val unreadMessages = messages
            .filter {
                it.isNotMine(chatDialog.activity) &&
                        !it.seenByMe && !it.isOfTypeJoinOrLeave()
            }
        // No service call is made when no visible message is unread.
        if (unreadMessages.any()) {
            updateMessagesState(unreadMessages)
        }
    }

    private fun updateMessagesState(unreadMessages: List<Message>) {
        messageService.bulkUpdateMessageSeenByMeState(unreadMessages)
    }
}
