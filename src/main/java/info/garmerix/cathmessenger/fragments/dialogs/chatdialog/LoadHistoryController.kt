/*
 * Loads older chat messages when the user pulls the swipe-to-refresh view, paging backwards from
 * the oldest message shown. firstLoadedMessage acts as the cursor: each non-empty page moves it to
 * that page's last item, then hands the page to the rendering callback.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import javax.inject.Inject

class LoadHistoryController(private val chatDialog: ChatDialog, private var firstLoadedMessage: Message,
    private val onNewItemsShouldBeRendered: (List<Message>) -> Unit) {

    @Inject
    lateinit var messageService: IMessageService

    init {

        GlobalState.servicesComponentGraph.inject(this)

        // The listener is registered once, at construction, so the dialog's view must already
        // exist.
        chatDialog.view.findViewById<SwipeRefreshLayout>(R.id.chatDialogSwipeRefresh)
            .setOnRefreshListener {
                onRefreshRequested()
            }
    }

    private fun onRefreshRequested() {

        // loads up to 20 older messages preceding the first one shown
        messageService.getRange(chatDialog.conversationId,
            firstLoadedMessage.id, 20L) {

            // The spinner is stopped before the empty check, so it also stops when no older
            // messages remain.
            chatDialog.view.findViewById<SwipeRefreshLayout>(R.id.chatDialogSwipeRefresh)
                .isRefreshing = false

            // On an empty page the cursor stays where it was and nothing is rendered.
            if(it.none())
                return@getRange

            // The page's last item becomes the new cursor, so the next pull asks for messages
            // before it.
            firstLoadedMessage = it.last()
            onNewItemsShouldBeRendered.invoke(it)
        }
    }
}
