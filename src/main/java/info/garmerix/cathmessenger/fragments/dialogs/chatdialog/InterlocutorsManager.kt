/*
 * Runs a slide-out tray inside a chat dialog, where the user picks someone to add to the current
 * conversation, and runs the confirmation flow for leaving that conversation. On construction it
 * injects its services, subscribes to global events and connects the embedded search dialog, so a
 * chosen user ID goes straight to the backend add call. Success broadcasts an event and closes the
 * tray. A blocked-user backend error or a configuration business exception shows a message box
 * naming that user. Leaving sends a leave message first, and only after it succeeds is the
 * conversation left locally and announced; dispose undoes the subscription made in init.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.FrameLayout
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.BackendErrorCode
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.hideKeyboard
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.BusinessExceptionCode
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.showOneButtonMessageBox
import java.util.UUID
import javax.inject.Inject

private const val MEDIA_DIALOG_HEIGHT = 420f

class InterlocutorsManager(private val chatDialog: ChatDialog):
    TrayController(chatDialog.activity), IGlobalEvents {

    /**
     * The !! makes construction fail at once if the chat dialog's view has no tray area.
     */
    override val tray: FrameLayout = chatDialog.view
        .findViewById<FrameLayout>(R.id.chatDialogInterlocutorManagerArea)!!

    /**
     * This non-null cast throws if the child fragment is missing or is of another type.
     */
    private val searchUsersDialog = chatDialog.childFragmentManager
        .findFragmentById(R.id.chatDialogAddInterlocutorFragment) as SearchUsersDialog

    @Inject
    lateinit var conversationService: IConversationService

    @Inject
    lateinit var messageService: IMessageService

    override val trayHeight = MEDIA_DIALOG_HEIGHT

    private fun getActivity(): Activity = chatDialog.activity

    init {
        // This must run before anything touches the lateinit services; reading them earlier throws
        // UninitializedPropertyAccessException.
        GlobalState.servicesComponentGraph.inject(this)
        // The subscription lasts until dispose removes it.
        GlobalEventDispatcher.subscribe(this)
        searchUsersDialog.conversationId = chatDialog.conversationId
        searchUsersDialog.onUserSelected = { onInterlocutorSelected(it) }
    }

    private fun onInterlocutorSelected(selectedInterlocutor: UUID) {

        try {
            // Problems arrive two ways: synchronously as a BusinessException caught below, or
            // later through onError.
            conversationService.addInterlocutorToConversationWithBackend(selectedInterlocutor,
                chatDialog.conversationId, object: IAsyncResponse<Unit, BackendError> {
                    override fun onSuccess(response: Unit) {

                        GlobalEventDispatcher
                            .dispatch { it.onInterlocutorAddedToConversation(selectedInterlocutor, chatDialog.conversationId) }

                        // The tray closes only on success, so after an error the search stays open
                        // for another pick.
                        closeTray()
                    }

                    override fun onError(error: BackendError) {

                        // Only the blocked-user code produces a message; other error codes give no
                        // feedback here.
                        if(error.errorCode == BackendErrorCode.Conversation_AttemptToStartAConversationWithABlockedUser) {

                            val displayName = conversationService
                                .getInterlocutorNameFromCache(selectedInterlocutor)

                            val message = String.format(chatDialog.getString(R.string.interlocutor_blocking), displayName)

                            getActivity().showOneButtonMessageBox(message)
                        }
                    }
                })
        }

        catch(ex: BusinessException) {

            // Only a configuration failure becomes a message box; any other business exception is
            // rethrown to the caller.
            if(ex.code == BusinessExceptionCode.CONVERSATION_CONFIGURATION_FAIL) {

                val displayName = conversationService
                    .getInterlocutorNameFromCache(selectedInterlocutor)

                val message = String
                    .format(chatDialog.getString(R.string.conversation_configuration_error),
                        displayName)

                getActivity().showOneButtonMessageBox(message)
            }

            else throw ex
        }
    }

    /**
     * Hides the keyboard and resets the search dialog, so the next opening does not show the
     * previous search.
     */
    override fun onTrayClosed() {
        getActivity().hideKeyboard()
        searchUsersDialog.resetState()
    }

    fun addNewInterlocutor() = toggleTray()

    fun leaveConversation() {

        // The inviter's cached name is put into the checkbox text, so the user sees whose
        // invitations they would block.
        val conversation = conversationService.get(chatDialog.conversationId)
        val interlocutorDisplayName = conversationService
            .getInterlocutorNameFromCache(conversation.invitedByUserId)

        val preventAddingMeAgainText = String
            .format(getActivity().getString(R.string.prevent_adding_me_again),
                interlocutorDisplayName)

        val dialogBuilder = AlertDialog.Builder(getActivity())
        // The view is inflated without a parent because the AlertDialog supplies its container
        // through setView.
        val customView = getActivity().layoutInflater.inflate(
            R.layout.leave_conversation_dialog_content, null)

        val preventAddingMeAgainCheckbox = customView
            .findViewById<CheckBox>(R.id.leaveConversationDialogPreventAddingCheckbox)

        preventAddingMeAgainCheckbox.text = preventAddingMeAgainText

        dialogBuilder.setView(customView)
            .setPositiveButton(R.string.yes) { _, _ ->

                val preventNewInvitations = preventAddingMeAgainCheckbox.isChecked

                // The leave message carries the current user's ID, taken from the stored
                // credentials.
                val message = Message.asConversationJoinOrLeaveType(conversation.id,
                    getActivity().getCredentials().userId, MessageType.CONVERSATION_LEAVE)

                // The checkbox state is read when Yes is pressed, not when the dialog is built.
                // The local leave runs only from onSuccess, so the conversation is left on this
                // device only after the leave message has gone through.
                messageService.persistAndSend(message, false,
                    object: IAsyncResponse<Unit, BackendError> {
                        override fun onSuccess(response: Unit) {

                            conversationService.leave(conversation.id, preventNewInvitations) {
                                // The event fires from the completion callback of leave, after the
                                // local state has changed.
                                GlobalEventDispatcher.dispatch { it.onConversationLeftByMe(conversation.id) }
                            }
                        }
                    })
            }

            .setNegativeButton(R.string.no, null)
        dialogBuilder.show()
    }

    /**
     * Returns true to mark the back press as consumed when it closed an open tray, and false to
     * let the caller handle it.
     */
    override fun onBackButtonRequested(): Boolean {

        if(isOpened) {
            closeTray()
            return true
        }

        return false
    }

    /**
     * Call this when the chat dialog goes away, to undo the subscription made in init.
     */
    fun dispose() {
        GlobalEventDispatcher.unsubscribe(this)
    }
}
