/*
 * Shows the ranked conversations as a vertical list of cells and rebuilds that list from the
 * conversation service whenever sync finishes or a global event reports a change. Once the
 * activity is created it injects the service, subscribes to the sync controller and the global
 * dispatcher, and renders; both subscriptions are dropped in onDestroyView. renderList is the one
 * rendering path: it clears the cell area, toggles the empty-state wrapper and adds one cell per
 * conversation. Sync completion and throttled message updates post their re-render through
 * runOnUiThread.
 */
package info.garmerix.cathmessenger.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import info.garmerix.cathmessenger.CHAT_DIALOG_IS_LAUNCHED
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.INeedATimer
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.customcontrols.ConversationCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.executeNotOftenThan
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.getAllViews
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.suppressAnyException
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.sync.SyncController
import java.util.Timer
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConversationListFragment : Fragment(), ISyncControllerCallbacks,
    IGlobalEvents,
    INeedATimer {
    @Inject
    lateinit var conversationService: IConversationService

    /**
     * Cells call through this property at selection time, so a value assigned after rendering
     * still takes effect; the default ignores selections.
     */
    var onConversationSelected: (UUID) -> Unit = {}

    override var timer: Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_conversation_list, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Injection must precede renderList, because reading the lateinit conversationService
        // before it is set throws.
        GlobalState.servicesComponentGraph.inject(this)
        SyncController.instance.subscribe(this)
        GlobalEventDispatcher.subscribe(this)

        renderList()
    }

    fun renderList() {
        // Rendering is skipped during a sync; onSyncCompleted renders again once the sync
        // finishes.
        if (SyncController.instance.syncInProgress) {
            return
        }

        // Clearing first keeps cells from piling up, since every call rebuilds the whole list.
        view.findViewById<LinearLayout>(R.id.conversationListCellsArea).removeAllViews()

        val allRankedConversations = conversationService.getAllRanked()
        if (!allRankedConversations.any()) {
            view.findViewById<FrameLayout>(R.id.conversationListNoConversationsCompWrapper)
                .show()
        } else {
            view.findViewById<FrameLayout>(R.id.conversationListNoConversationsCompWrapper)
                .hide()
        }

        for (conversation in allRankedConversations) {
            // activity!! throws if the fragment is detached when a render runs.
            var cell = ConversationCell(activity!!, conversation.id)
            cell.onSelected = { selectedConversationId -> onConversationSelected(selectedConversationId) }
            view.findViewById<LinearLayout>(R.id.conversationListCellsArea).addView(cell)
        }
    }

    private fun handleNewConversationAdded() {
        // re-render the list
        renderList()
    }

    /*
    * region: event dispatcher functions
    * */


    override fun onConversationRequested(conversationId: UUID) {
        handleNewConversationAdded()
    }

    /* endregion */

    override fun onDestroyView() {
        // Pairs with the subscriptions in onActivityCreated, so that callbacks stop reaching a
        // fragment whose view is gone.
        SyncController.instance.unsubscribe(this)
        GlobalEventDispatcher.unsubscribe(this)
        super.onDestroyView()
    }

    /*
    * region: sync controller callbacks
    * */

    override fun onSyncCompleted() {
        activity?.runOnUiThread {
            renderList()
        }
    }

    /* endregion */

    /*
   * region: event dispatcher functions
   * */

    override fun onConversationLeftByMe(conversationId: UUID) {
        // If no cell has this id, for example because the list was already rebuilt, the block
        // returns without doing anything.
        CoroutineScope(Dispatchers.Main).launch {
            val conversationCellInLinearLayout = view.findViewById<LinearLayout>(R.id.conversationListCellsArea)
                .getAllViews().firstOrNull { it is ConversationCell && it.conversationId == conversationId }
                ?: return@launch
            activity?.runOnUiThread {
                // In the fade callback the cell is removed and the whole list is then rebuilt from
                // the service.
                conversationCellInLinearLayout.fade(false) {
                    view.findViewById<LinearLayout>(R.id.conversationListCellsArea)
                        .removeView(conversationCellInLinearLayout)
                    renderList()
                }
            }
        }
    }

    /**
     * Unlike onSyncCompleted, this renders on the calling thread, without posting to the UI
     * thread.
     */
    override fun onConversationDeleted(conversationId: UUID) {
        // re-render the conversations
        renderList()
        Toast.makeText(
            activity,
            R.string.conversation_delete_success_message, Toast.LENGTH_LONG
        ).show()
    }

    override fun onNewMessageReceived(message: Message) {
        // While the chat dialog is open, re-renders are throttled through executeNotOftenThan with
        // 2000 and any exception is suppressed; otherwise the list renders directly if still
        // attached.
        if (CHAT_DIALOG_IS_LAUNCHED) {
            this.executeNotOftenThan(2000) {
                // The fragment may have been detached by the time the throttled block runs.
                if (activity == null)
                    return@executeNotOftenThan
                suppressAnyException {
                    activity!!.runOnUiThread {
                        renderList()
                    }
                }
            }
        } else if (activity != null)
            suppressAnyException {
                renderList()
            }
    }

    /* endregion */
}
