/*
 * Shows a dialog where the user picks another user, either from people already known or by typing
 * a search term. After injection, the fragment lists known interlocutors who are not yet in
 * conversationId. It also wires the text input to userService.searchUsers, whose callbacks render
 * result cells. Both lists build UserSearchResultCell views; selecting one hides the keyboard and
 * hands the chosen id to onUserSelected. The fragment listens on GlobalEventDispatcher from
 * onActivityCreated until onDestroyView, and rebuilds its state when someone leaves this same
 * conversation.
 */
package info.garmerix.cathmessenger.fragments.dialogs

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.INeedATimer
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.ResizeDirection
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.BackendErrorCode
import info.garmerix.cathmessenger.backend.response.SearchUsersResponse
import info.garmerix.cathmessenger.customcontrols.CMEditText
import info.garmerix.cathmessenger.customcontrols.CMTextView
import info.garmerix.cathmessenger.customcontrols.UserSearchResultCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.UserSearchResult
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IUserService
import info.garmerix.cathmessenger.clearInput
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.executeNotOftenThan
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.hasValue
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.inputIsNullOrEmpty
import info.garmerix.cathmessenger.onTextChanged
import info.garmerix.cathmessenger.resizeTo
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.showAsToast
import info.garmerix.cathmessenger.toDisplayedName
import info.garmerix.cathmessenger.uuidEmpty
import java.util.Timer
import java.util.UUID
import javax.inject.Inject

/**
 * The layout comes from the annotation, the timer field meets INeedATimer, and the leave callbacks
 * meet IGlobalEvents.
 */
@BindsToLayout(R.layout.fragment_search_users_dialog)
class SearchUsersDialog : DialogFragment(), INeedATimer, IGlobalEvents {
    override val fragmentName: String
        get() = "SearchUsersDialog"

    /**
     * The host sets this before use; the default does nothing, so picking a cell has no effect
     * until it is replaced.
     */
    var onUserSelected: (UUID) -> Unit = { }
    /**
     * While this is the empty UUID, the known-people area stays hidden and only search is offered;
     * a real id also decides which leave events below are handled.
     */
    var conversationId: UUID = uuidEmpty()
    /**
     * Every interlocutor the conversation service knows about, loaded once in onActivityCreated;
     * renderSearchResults also hides these ids from search results.
     */
    private var connectedInterlocutors: List<Interlocutor> = listOf()

    override var timer: Timer? = null

    @Inject
    lateinit var userService: IUserService

    @Inject
    lateinit var conversationService: IConversationService

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Injection has to run before any use of the services, including the known-people lookup
        // just below.
        GlobalState.servicesComponentGraph.inject(this)

        if (conversationId.hasValue) {
            view.findViewById<LinearLayout>(R.id.searchUsersDialogConnectedPeopleArea).show()
            connectedInterlocutors = conversationService.getAllKnownInterlocutors()
            renderConnectedPeople()
        }

        // se suscribe a los eventos
        GlobalEventDispatcher.subscribe(this)

        // agrega el evento del control de busqueda
        view.findViewById<CMEditText>(R.id.searchUsersDialogSearchCriteriaInput).onTextChanged {
            val searchCriteriaInput = view.findViewById<CMEditText>(R.id.searchUsersDialogSearchCriteriaInput)
            // si no tiene un valor entonces se esconde el estado de no resultados
            if (searchCriteriaInput.inputIsNullOrEmpty()) {
                val noResultsArea = view.findViewById<FrameLayout>(R.id.searchUsersDialogNoResultsWrapper)
                noResultsArea.hide()
                return@onTextChanged
            }

            // Each change goes through executeNotOftenThan with a 400 ms interval instead of
            // searching directly; the spinner is shown as the request starts.
            executeNotOftenThan(400L) {
                onUI {
                    val searchProgressBar = view.findViewById<ProgressBar>(R.id.searchUsersDialogProgressBar)
                    searchProgressBar.show()
                }

                userService.searchUsers(it, object : IAsyncResponse<SearchUsersResponse?, BackendError> {
                    override fun onSuccess(response: SearchUsersResponse?) {
                        onUI {
                            val searchProgressBar = view.findViewById<ProgressBar>(R.id.searchUsersDialogProgressBar)
                            searchProgressBar.hide()
                        }

                        // A null response or a null result list leaves the current cells as they
                        // are.
                        response?.result?.let { results ->
                            renderSearchResults(results)
                        }
                    }

                    override fun onError(error: BackendError) {
                        onUI {
                            val searchProgressBar = view.findViewById<ProgressBar>(R.id.searchUsersDialogProgressBar)
                            searchProgressBar.hide()
                        }

                        when {
                            // An empty-term error from the backend is handled as zero results,
                            // which brings up the no-results panel; any other error becomes a
                            // toast.
                            error.errorCode == BackendErrorCode.Search_TermIsNullOrEmpty -> {
                                // en cado de que no haya valor entonces simplemente
                                // se vacia el listado
                                renderSearchResults(listOf())
                            }
                            else -> error.showAsToast(activity)
                        }
                    }
                })
            }
        }
    }

    /**
     * Example: with known people A, B and C, and B already in this conversation, cells are built
     * for A and C; if all three were in it, the whole area is hidden. The no-connections label is
     * hidden as soon as anyone is known, even if no cell ends up rendered.
     */
    private fun renderConnectedPeople() {
        val searchUsersDialogConnectedPeopleCellsArea =
            view.findViewById<LinearLayout>(R.id.searchUsersDialogConnectedPeopleCellsArea)
        searchUsersDialogConnectedPeopleCellsArea.removeAllViews()

        if (connectedInterlocutors.any())
            view.findViewById<CMTextView>(R.id.searchUsersDialogNoConnectionsYetLabel).hide()

        val interlocutorsInThisConversation = conversationService.getInterlocutors(conversationId, false)
        val interlocutorsInThisConversationIds = interlocutorsInThisConversation.map { it.id }
        val connectedInterlocutorsToRender = connectedInterlocutors.filter { !interlocutorsInThisConversationIds.contains(it.id) }

        if (connectedInterlocutorsToRender.none())
            view.findViewById<LinearLayout>(R.id.searchUsersDialogConnectedPeopleArea).hide()

        for (interlocutor in connectedInterlocutorsToRender) {
            val cell = UserSearchResultCell(
                activity,
                interlocutor.toDisplayedName(),
                interlocutor.id
            )
            cell.onSelect = {
                hideKeyboard()
                onUserSelected(it)
            }
            view.findViewById<LinearLayout>(R.id.searchUsersDialogConnectedPeopleCellsArea).addView(
                cell
            )
        }
    }


    /**
     * Dibuja los resultados de la busqueda, omitiendo los interlocutores
     * ya conectados y al propio usuario
     */
    internal fun renderSearchResults(items: List<UserSearchResult>) {
        // si el activity ya no existe, entonces nada que hacer
        if (activity == null) return

        // primero borra el listado
        view.findViewById<LinearLayout>(R.id.searchUsersDialogResultsArea).removeAllViews()

        // The filter drops every known interlocutor, not just members of this conversation, and
        // also the signed-in user taken from the credentials. For example, results [me, A, D] with
        // A known leave only D.
        val credentials = activity.getCredentials()
        val interlocutorIds = connectedInterlocutors.map { it.id }
        val filteredResults = items.filter {
            !interlocutorIds.contains(it.id) && it.id != credentials.userId
        }

        // With nothing left to show, the no-results panel fades in and grows to 140 dp; otherwise
        // it fades out and collapses to zero height.
        if (filteredResults.none()) {
            onUI {
                val noResultsWrapper = view.findViewById<FrameLayout>(R.id.searchUsersDialogNoResultsWrapper)
                noResultsWrapper.fade()
                noResultsWrapper.resizeTo(140f.dipToPixels(activity), ResizeDirection.HEIGHT)
            }
        } else {
            onUI {
                val noResultsWrapper = view.findViewById<FrameLayout>(R.id.searchUsersDialogNoResultsWrapper)
                noResultsWrapper.fade(false)
                noResultsWrapper.resizeTo(0, ResizeDirection.HEIGHT)
            }
        }

        // despues dibuja cada resultado
        for (result in filteredResults) {
            if (!interlocutorIds.contains(result.id)) {
                val cell = UserSearchResultCell(activity, result.name, result.id)
                cell.onSelect = {
                    hideKeyboard()
                    onUserSelected(it)
                }
                view.findViewById<LinearLayout>(R.id.searchUsersDialogResultsArea).addView(cell)
            }
        }
    }

    /**
     * Clears the search box and rebuilds the known-people cells from the list loaded at start,
     * running the membership filter again against the conversation's current interlocutors.
     */
    fun resetState() {
        view.findViewById<CMEditText>(R.id.searchUsersDialogSearchCriteriaInput).clearInput()
        renderConnectedPeople()
    }


    override fun onDestroyView() {
        // Pairs with the subscribe in onActivityCreated; the handlers below reach the view through
        // resetState.
        GlobalEventDispatcher.unsubscribe(this)
        super.onDestroyView()
    }

    /**
     * Events for other conversations are ignored. When someone leaves this one, the membership
     * filter changes, so the known-people list is rebuilt and that person can appear there again.
     */
    override fun onInterlocutorLeftConversation(interlocutorId: UUID, conversationId: UUID) {
        if (conversationId != this.conversationId)
            return

        onUI {
            resetState()
        }
    }

    /**
     * The same rebuild happens when the signed-in user leaves this conversation.
     */
    override fun onConversationLeftByMe(conversationId: UUID) {
        if (conversationId != this.conversationId)
            return

        onUI {
            resetState()
        }
    }
}
