package info.garmerix.cathmessenger

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import info.garmerix.cathmessenger.backend.request.AddInterlocutorToConversationRequest
import info.garmerix.cathmessenger.backend.request.CreateConversationRequest
import info.garmerix.cathmessenger.backend.request.DeleteConversationRequest
import info.garmerix.cathmessenger.backend.request.GetConversationRequest
import info.garmerix.cathmessenger.backend.request.GetMessagesRequest
import info.garmerix.cathmessenger.backend.request.LeaveConversationRequest
import info.garmerix.cathmessenger.backend.request.SendTextTypeMessageRequest
import info.garmerix.cathmessenger.backend.request.BatchUpdateReplayActionStateRequest
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetReplayActionsResponse
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetConversationResponse
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.crypto.RSACrypto
import info.garmerix.cathmessenger.customcontrols.ConversationCell
import info.garmerix.cathmessenger.fragments.dialogs.SearchUsersDialog
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.services.conversation.ConversationService
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.replayactions.processors.ConversationRequestedReplayActionProcessor
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.sync.SyncController
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import dmax.dialog.SpotsDialog
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

/** Conversations from the program's start against the backend stand-in. */
class ConversationsTest : AppTest() {
    private val n = System.nanoTime()
    private lateinit var me: Credential
    /**
     * Kept so that tests can pause, stop, start and resume the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    // ---- helpers: the app, as a user and the push service act on it ----

    private fun start() {
        // setup runs create, start and resume; the wait then covers the sync that the start
        // triggers.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { SyncController.instance.syncPerformedSuccessfully && !SyncController.instance.syncInProgress }
    }

    /** Waits as waitUntil does, letting the main looper's clock (animations, delays) move on too. */
    private fun await(condition: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * Cells in on-screen order, top first; tests assert this order as the ranking.
     */
    private fun cells() = activity.findViewById<LinearLayout>(R.id.conversationListCellsArea).let { a -> (0 until a.childCount).map { a.getChildAt(it) as ConversationCell } }
    private fun cellNames() = cells().map { it.findViewById<TextView>(R.id.conversationCellNameLabel).text.toString() }
    /**
     * Null while no chat is open.
     */
    private fun chat() = activity.fragmentManager.findFragmentByTag("ChatDialog") as ChatDialog?
    private fun chatTexts() = shownTexts(chat()!!.view.findViewById(R.id.chatDialogMessagesArea)).filter { it.startsWith("m") }
    private fun header() = chat()!!.view.findViewById<TextView>(R.id.chatDialogHeaderLabel).text.toString()
    /**
     * The activity's local store, read to check what sync and replay stored.
     */
    private fun local(): IConversationService = activity.conversationService

    private fun openChat(index: Int) {
        cells()[index].findViewById<View>(R.id.conversationCellWrapper).performClick()
        // Waits for the view, because the chat dialog is a fragment whose view is created after
        // the transaction runs.
        await { chat()?.view != null }
    }

    /**
     * Built fresh on each call: onCreatePanelMenu inflates the items and onPreparePanel lets the
     * activity adjust them for the open chat, so a null from findItem means the item is not
     * offered.
     */
    private fun menu(): MenuBuilder = MenuBuilder(activity).also {
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it)
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, it)
    }

    /**
     * Builds a new menu and passes its item to the activity as if the user had selected it.
     */
    private fun choose(itemId: Int) = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId))

    private fun dialogButton(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()

    /**
     * Clears the old results first, so that a wait on childCount cannot be met by the previous
     * search's cells; the search itself runs from the text change.
     */
    private fun search(dialog: SearchUsersDialog, term: String): LinearLayout {
        val results = dialog.view.findViewById<LinearLayout>(R.id.searchUsersDialogResultsArea)
        results.removeAllViews()
        dialog.view.findViewById<EditText>(R.id.searchUsersDialogSearchCriteriaInput).setText(term)
        return results
    }

    // ---- helpers: the other members and the backend's state ----

    private fun OtherUser.startWithMe(): Pair<UUID, String> = startWith(me.userId, me.publicKey)

    /**
     * Creates a conversation with a random id and a fresh key. The key is wrapped with RSA once
     * for this member and once for the other side's public key. Returns the id and the plain key,
     * which tests pass to say and compare with what the app stored.
     */
    private fun OtherUser.startWith(userId: UUID, itsPublicKey: ByteArray): Pair<UUID, String> {
        val id = UUID.randomUUID()
        val key = generateSecureKey(75)
        send(CreateConversationRequest(id, userId, key.encryptUsingRSA(publicKey), key.encryptUsingRSA(itsPublicKey), null))
        return id to key
    }

    /**
     * Sends each text in order as its own message, with a random id, the current UTC time and the
     * conversation key's AES encryption, so the app can decrypt it with the key it holds.
     */
    private fun OtherUser.say(conversation: Pair<UUID, String>, vararg texts: String) = texts.forEach { text ->
        send(SendTextTypeMessageRequest().apply {
            id = UUID.randomUUID(); conversationId = conversation.first; createdOn = DateTime.now(DateTimeZone.UTC)
            encryptedMessage = AESCrypto(conversation.second).encrypt(text)
        })
    }

    /**
     * Adds me with the key wrapped for my public key, so the app can unwrap it with its private
     * key.
     */
    private fun OtherUser.addMe(conversation: Pair<UUID, String>) =
        send(AddInterlocutorToConversationRequest(conversation.first, me.userId, conversation.second.encryptUsingRSA(me.publicKey)))

    /**
     * Fetches the conversation as this member and unwraps its copy of the key, showing which key
     * reached the other side.
     */
    private fun OtherUser.keyOf(conversationId: UUID) = RSACrypto(send(GetConversationRequest(conversationId))!!.encryptedConversationKey, privateKey).decrypt()

    /** The replay action types waiting for this member (as its device fetches them), acknowledged. */
    private fun OtherUser.receive(): List<Int> {
        // Acknowledging the fetched actions keeps the next call from returning them again, so each
        // action is seen once; tests call this first to drain actions they don't assert.
        val actions = send(OthersReplayActionsRequest())!!.replayActions
        if (actions.isNotEmpty()) send(BatchUpdateReplayActionStateRequest(actions.map { it.id }))
        // Only the numeric types are returned; the tests compare them with the values their
        // comments name.
        return actions.map { it.type.value }
    }

    /** The stand-in's conversations open on a device, by member. */
    private fun activeIn(conversationId: UUID): List<Any?> {
        fun Any.prop(name: String) = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)
        // stub returns a copy taken under the backend's lock, so filtering it does not race the
        // server threads.
        return (stub("actives") as List<*>).filter { it!!.prop("convId") == conversationId }.map { it!!.prop("userId") }
    }

    /** From the FAB: the search as typed, a result chosen; the list is rendered again. */
    private fun startFromTheSearch(other: OtherUser, term: String = other.username) {
        activity.findViewById<View>(R.id.mainActivitySearchUsersButton).performClick()
        await { activity.fragmentManager.findFragmentByTag("SearchUsersDialog")?.view != null }
        val dialog = activity.fragmentManager.findFragmentByTag("SearchUsersDialog") as SearchUsersDialog
        val results = search(dialog, term)
        // Exactly one result is awaited, so the term must match a single account.
        await { results.childCount == 1 }
        results.getChildAt(0).findViewById<View>(R.id.userSearchResultCellWrapper).performClick()
        // Returns once the dialog has closed and a cell named "first last" for the member is
        // listed.
        await { activity.fragmentManager.findFragmentByTag("SearchUsersDialog") == null && cellNames().contains(other.firstName + " " + other.lastName) }
    }

    @Test
    fun aConversationStartedFromTheSearchIsListedAndOpens() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        val bob = OtherUser("bob$n", "Bob", "B$n")
        start()
        // Before any conversation exists, the empty-list text shows.
        assertTrue(shownTexts(activity.window.decorView).contains(activity.getString(R.string.no_conversations_yet)))

        // I am found by my own name too, and left out; a blank term (the backend's 20000) clears the results.
        activity.findViewById<View>(R.id.mainActivitySearchUsersButton).performClick()
        await { activity.fragmentManager.findFragmentByTag("SearchUsersDialog")?.view != null }
        val dialog = activity.fragmentManager.findFragmentByTag("SearchUsersDialog") as SearchUsersDialog
        val results = search(dialog, "$n")
        // The term matches me, Anna and Bob, but only two results appear because my own account is
        // left out.
        await { results.childCount == 2 }
        assertEquals(listOf("Anna A$n", "Bob B$n"), shownTexts(results))
        search(dialog, "   ")
        await { shownTexts(dialog.view).contains(activity.getString(R.string.no_results)) }
        assertEquals(0, results.childCount)
        // Back closes the search dialog without starting anything.
        activity.doBack()
        await { activity.fragmentManager.findFragmentByTag("SearchUsersDialog") == null }

        startFromTheSearch(anna)
        // The surname alone is enough to find Bob as the single result.
        startFromTheSearch(bob, "B$n")
        assertFalse(shownTexts(activity.window.decorView).contains(activity.getString(R.string.no_conversations_yet)))
        // The newest ranks first; its key is the one wrapped for each side, and Bob is told of it.
        assertEquals(listOf("Bob B$n", "Anna A$n"), cellNames())
        val bobs = cells()[0].conversationId
        var mine: GetConversationResponse? = null
        // Fetched through the app's own RestClient, so it returns my wrapped copy of the key;
        // unwrapping it with the activity's private key must give the key stored locally, and
        // Bob's copy must match it too.
        RestClient(activity, GetConversationRequest(bobs)).getResponseAsync(object : IAsyncResponse<GetConversationResponse?, BackendError> {
            override fun onSuccess(response: GetConversationResponse?) { mine = response }
        })
        await { mine != null }
        assertEquals(local().get(bobs).encryptionKey, mine!!.encryptedConversationKey.decryptUsingRSA(activity))
        assertEquals(local().get(bobs).encryptionKey, bob.keyOf(bobs))
        // Bob has exactly one replay action waiting, of type 1, once the app has started the
        // conversation.
        assertEquals(listOf(1), bob.receive())

        // Its history, header and the menu of its initiator; the active device on open, pause, resume, stop, close.
        bob.say(bobs to bob.keyOf(bobs), "m1 hello", "m2 there")
        push()
        // Both pushed messages are stored and unread before the chat opens.
        await { local().getUnreadMessagesCount(bobs) == 2 }
        openChat(0)
        assertEquals(bobs, chat()!!.conversationId)
        assertEquals(listOf("m1 hello", "m2 there"), chatTexts())
        assertEquals(activity.getString(R.string.chat_with) + ": Bob B$n", header())
        await { activeIn(bobs) == listOf(me.userId) }
        assertEquals(null, menu().findItem(R.id.chatMenuLeaveConversation))
        assertTrue(menu().findItem(R.id.chatMenuDeleteConversation) != null)
        controller.pause()
        await { activeIn(bobs).isEmpty() }
        controller.resume()
        await { activeIn(bobs) == listOf(me.userId) }
        controller.pause().stop()
        await { activeIn(bobs).isEmpty() }
        controller.start().resume()
        await { activeIn(bobs) == listOf(me.userId) }
        activity.doBack()
        await { chat() == null && activeIn(bobs).isEmpty() }
        // A conversation's newest message ranks it.
        anna.say(cells()[1].conversationId to anna.keyOf(cells()[1].conversationId), "m1 anna")
        push()
        await { cellNames() == listOf("Anna A$n", "Bob B$n") }
    }

    @Test
    fun conversationsStartedByOthersReachMeAndICanLeaveThem() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        val bob = OtherUser("bob$n", "Bob", "B$n")
        start()
        // Both conversations are created after the app has started, so only the push below brings
        // them.
        val annas = anna.startWithMe()
        val bobs = bob.startWithMe()
        push()
        // Compared as a set, because both arrive in the same pass.
        await { cellNames().toSet() == setOf("Bob B$n", "Anna A$n") }
        for ((other, conversation) in listOf(anna to annas, bob to bobs)) {
            // The key the other member created must be stored, and the other member must be my
            // only interlocutor.
            assertEquals(conversation.second, local().get(conversation.first).encryptionKey)
            assertEquals(listOf(other.id), local().getInterlocutors(conversation.first, false).map { it.id })
            // The app posts a join message for me, which the other member sees; it is awaited
            // because it is sent asynchronously.
            await { other.send(GetMessagesRequest(conversation.first, 20))!!.messages.any { it.type == MessageType.CONVERSATION_JOIN && it.userId == me.userId } }
        }

        // Anna's chat: a member she invited may leave, not delete; "No" keeps it, then leaving blocks her.
        openChat(cellNames().indexOf("Anna A$n"))
        assertEquals(null, menu().findItem(R.id.chatMenuDeleteConversation))
        choose(R.id.chatMenuLeaveConversation)
        // The checkbox text names the conversation's initiator.
        assertEquals(String.format(activity.getString(R.string.prevent_adding_me_again), "Anna A$n"),
            ShadowAlertDialog.getLatestAlertDialog().findViewById<CheckBox>(R.id.leaveConversationDialogPreventAddingCheckbox).text.toString())
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // An always-true condition runs the looper once, so any work caused by "No" has finished
        // before the check.
        await { true }
        assertTrue(chat() != null)
        choose(R.id.chatMenuLeaveConversation)
        // Checked before confirming, so the leave also blocks Anna.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<CheckBox>(R.id.leaveConversationDialogPreventAddingCheckbox).isChecked = true
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        await { chat() == null && cellNames() == listOf("Bob B$n") }
        assertTrue(anna.send(GetMessagesRequest(annas.first, 20))!!.messages.any { it.type == MessageType.CONVERSATION_LEAVE && it.userId == me.userId })
        assertTrue(anna.receive().contains(4))
        // Anna cannot start a conversation with me again: the backend refuses with 12005, which
        // shows in the exception's message.
        assertTrue(runCatching { anna.startWithMe() }.exceptionOrNull()!!.message!!.contains("12005"))

        // Bob's, after the app was stopped and started again: left without blocking him.
        openChat(0)
        // The chat is still open after the activity stops and starts again, so its menu still
        // works.
        controller.pause().stop()
        controller.start().resume()
        choose(R.id.chatMenuLeaveConversation)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        await { chat() == null && cells().isEmpty() }
        assertTrue(bob.receive().contains(4))
        // Left without blocking, so Bob can start a new conversation with me, and the test would
        // fail if this threw.
        bob.startWithMe()
    }

    @Test
    fun membersAreAddedAndLeaveAndConversationsAreDeleted() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        val bob = OtherUser("bob$n", "Bob", "B$n")
        val carl = OtherUser("carl$n", "Carl", "C$n")
        // Created before the app starts, so the start's sync brings it in as the only cell.
        val bobs = bob.startWithMe()
        start()
        await { cells().size == 1 }
        startFromTheSearch(anna)
        // Anna's conversation is the newest, so it is cell 0.
        val mine = cells()[0].conversationId

        // I add Bob (known, so offered among the connected people) and Carl (from the search) to Anna's.
        openChat(0)
        choose(R.id.chatMenuAddNewInterlocutor)
        // The add-member tray is a SearchUsersDialog embedded as a child fragment of the chat.
        val tray = chat()!!.childFragmentManager.findFragmentById(R.id.chatDialogAddInterlocutorFragment) as SearchUsersDialog
        val connected = tray.view.findViewById<LinearLayout>(R.id.searchUsersDialogConnectedPeopleCellsArea)
        // Only Bob is offered as connected, because Carl has no conversation with me.
        assertEquals(listOf("Bob B$n"), shownTexts(connected))
        connected.getChildAt(0).findViewById<View>(R.id.userSearchResultCellWrapper).performClick()
        await { header().endsWith(": Anna A$n, Bob B$n") }
        choose(R.id.chatMenuAddNewInterlocutor)
        val results = search(tray, "$n")
        await { results.childCount == 1 }
        assertEquals(listOf("Carl C$n"), shownTexts(results))
        results.getChildAt(0).findViewById<View>(R.id.userSearchResultCellWrapper).performClick()
        await { header().endsWith(": Anna A$n, Bob B$n, Carl C$n") }
        // Anna gets type 1 for the new conversation, then one type 3 for each of the two members
        // added.
        assertEquals(listOf(1, 3, 3), anna.receive())
        // Carl, added later, receives type 1 like a new member.
        assertEquals(listOf(1), carl.receive())

        // Bob leaves and blocks me (replay 4 reaches me); adding him again shows the backend's 12005.
        bob.send(LeaveConversationRequest(mine, true))
        push()
        await { header().endsWith(": Anna A$n, Carl C$n") }
        choose(R.id.chatMenuAddNewInterlocutor)
        await { shownTexts(connected) == listOf("Bob B$n") }
        connected.getChildAt(0).findViewById<View>(R.id.userSearchResultCellWrapper).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
            .contains(String.format(activity.getString(R.string.interlocutor_blocking), "Bob B$n")))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The refusal leaves the members unchanged.
        assertTrue(header().endsWith(": Anna A$n, Carl C$n"))
        activity.doBack() // the tray closes, the chat stays
        await { true }
        assertTrue(chat() != null)

        // Carl adds Dora from his side: replay 3 reaches me.
        val dora = OtherUser("dora$n", "Dora", "D$n")
        // Carl wraps the key he holds for Dora's public key.
        carl.send(AddInterlocutorToConversationRequest(mine, dora.id, carl.keyOf(mine).encryptUsingRSA(dora.publicKey)))
        push()
        await { header().endsWith(": Anna A$n, Carl C$n, Dora D$n") }

        // I delete the one I started; "No" keeps it. The others are told.
        assertEquals(null, menu().findItem(R.id.chatMenuLeaveConversation))
        // Drains Anna's earlier actions, so the next receive shows only the deletion.
        anna.receive()
        choose(R.id.chatMenuDeleteConversation)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        choose(R.id.chatMenuDeleteConversation)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        await { chat() == null && cellNames() == listOf("Bob B$n") }
        // The toast confirms the deletion.
        assertEquals(activity.getString(R.string.conversation_delete_success_message), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(6), anna.receive())
        assertEquals(listOf(6), carl.receive())

        // Bob deletes his while I have it open: replay 6 closes it and empties the list.
        openChat(0)
        // Deleted on the backend while my chat shows it; the push brings the deletion.
        bob.send(DeleteConversationRequest(bobs.first))
        push()
        await { chat() == null && cells().isEmpty() }
        assertTrue(shownTexts(activity.window.decorView).contains(activity.getString(R.string.no_conversations_yet)))
    }

    @Test
    fun pullingDownLoadsOlderMessagesLocalThenFromTheBackend() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        val bob = OtherUser("bob$n", "Bob", "B$n")
        val annas = anna.startWith(bob.id, bob.publicKey)
        anna.say(annas, *Array(55) { "m${it + 1}" })
        anna.addMe(annas)
        start()
        // Also waits until my join message is the backend's latest in the conversation, so the
        // chat opens on the full history.
        await { cells().size == 1 && anna.send(GetMessagesRequest(annas.first, 1))!!.messages.any { it.type == MessageType.CONVERSATION_JOIN } }
        // Sets refreshing and calls the layout's private listener by reflection, as a swipe would;
        // the app clears refreshing when loading ends.
        fun pull() {
            val layout = chat()!!.view.findViewById<SwipeRefreshLayout>(R.id.chatDialogSwipeRefresh)
            layout.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            await { !layout.isRefreshing }
        }
        // The expected texts from m<from> up to m55.
        fun texts(from: Int) = (from..55).map { "m$it" }
        openChat(0)
        // The first open shows m36 to m55, and a pull adds the 20 older ones, m16 to m35.
        assertEquals(texts(36), chatTexts())
        pull()
        assertEquals(texts(16), chatTexts())
        activity.doBack()
        await { chat() == null }
        // Reopened: 29 of the latest 30 are shown, the 11 older ones are local, the next 9 come from the backend.
        openChat(0)
        assertEquals(texts(27), chatTexts())
        pull()
        // This pull adds 20, m7 to m26.
        assertEquals(texts(7), chatTexts())
        pull()
        // Only six older messages remain, m1 to m6.
        assertEquals(texts(1), chatTexts())
        pull()
        // Nothing is older than m1, so the list stays as it was.
        assertEquals(texts(1), chatTexts())

        // Offline, the older messages kept here still come.
        activity.doBack()
        await { chat() == null }
        openChat(0)
        // Set after opening, so only the pulls' range requests answer 500; the messages stored by
        // the pulls above still appear from the local store.
        failing = Regex("GET /message/range/")
        pull()
        assertEquals(texts(7), chatTexts())
        pull()
        assertEquals(texts(1), chatTexts())
    }

    @Test
    fun fullSyncReplacesTheLocalDataWithTheBackendsConversations() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        val bob = OtherUser("bob$n", "Bob", "B$n")
        // Everything is prepared before the app is built: Anna's conversation with Bob and 25
        // messages, me added to it, Bob's conversation with me and one message, and then m26 after
        // my join.
        val annas = anna.startWith(bob.id, bob.publicKey)
        anna.say(annas, *Array(25) { "m${it + 1}" })
        anna.addMe(annas)
        val bobs = bob.startWithMe()
        bob.say(bobs, "m1 bob")
        anna.say(annas, "m26")
        // Built directly instead of with start(), so the wait can also require both cells.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { SyncController.instance.syncPerformedSuccessfully && !SyncController.instance.syncInProgress && cells().size == 2 }
        // The start's replay pass (which also brings m26) ends before the chat opens, and no later pass is due.
        await { noReplayActionsPendingFor(me.userId) }
        // Cancels the replay timer and waits out open requests, so no later pass interferes with
        // what follows.
        quiesce()
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<SpotsDialog>()
        // Progress dialogs were shown during the sync, and all of them are dismissed.
        assertTrue(progress.isNotEmpty() && progress.none { it.isShowing })
        assertEquals(setOf(annas.first, bobs.first), cells().map { it.conversationId }.toSet())
        assertEquals(annas.second, local().get(annas.first).encryptionKey)
        assertEquals(setOf(anna.id, bob.id), local().getInterlocutors(annas.first, true).map { it.id }.toSet())
        openChat(cells().indexOfFirst { it.conversationId == annas.first })
        // Only the latest 20 messages, m7 to m26, were fetched.
        assertEquals((7..26).map { "m$it" }, chatTexts())
        activity.doBack()

        // A sync is completed once, when both conversations are stored or one has failed.
        val completions = mutableListOf<Int>()
        SyncController.instance.subscribe(object : ISyncControllerCallbacks {
            // Counts, at each completion, how many of the two conversations have a stored latest
            // message.
            override fun onSyncCompleted() { completions += listOf(annas, bobs).count { SyncController.instance.messageService.getLatest(it.first, 1).isNotEmpty() } }
        })
        fun syncAgain() {
            completions.clear()
            // Clears the "SYNC" preferences before the stop and start, so the restart syncs again
            // as a full sync.
            RuntimeEnvironment.getApplication().getSharedPreferences("SYNC", 0).edit().clear().commit()
            controller.pause().stop()
            controller.start().resume()
            await { completions.isNotEmpty() && !SyncController.instance.syncInProgress }
        }
        syncAgain()
        // A single completion, with both conversations stored.
        assertEquals(listOf(2), completions)
        assertTrue(SyncController.instance.syncPerformedSuccessfully)
        // Bob's messages can't be fetched: the sync fails, after Anna's are stored.
        failing = Regex("GET /message/latest/${bobs.first}")
        syncAgain()
        // A single completion with one conversation stored: the failure ends the sync once instead
        // of reporting twice.
        assertEquals(listOf(1), completions)
        assertFalse(SyncController.instance.syncPerformedSuccessfully)
        failing = null

        // Anna writes again and Bob deletes his while no push reaches this device: a new full sync.
        await { anna.send(GetMessagesRequest(annas.first, 1))!!.messages.any { it.type == MessageType.CONVERSATION_JOIN } }
        anna.say(annas, "m27")
        // No push follows, so only the sync learns of m27 and the deletion.
        bob.send(DeleteConversationRequest(bobs.first))
        syncAgain()
        await { SyncController.instance.syncPerformedSuccessfully && !SyncController.instance.syncInProgress && cells().size == 1 }
        assertEquals(listOf(annas.first), cells().map { it.conversationId })
        openChat(0)
        // The 19 messages m9 to m27 plus the join message make up the latest 20.
        assertEquals((9..27).map { "m$it" }, chatTexts()) // and my join message
        // The deletion of the conversation no longer here still lets the replay go on.
        anna.say(annas, "m28")
        push()
        // The replay after the push stores m28 although Bob's conversation is gone.
        await { SyncController.instance.messageService.getLatest(annas.first, 1).single().content == "m28" }
    }

    // ---- a CONVERSATION_REQUESTED that cannot be stored is reported once, as failed ----

    @Test
    fun aConversationThatCannotBeStoredIsReportedAsFailedOnly() {
        me = logInNewUser("me$n")
        val anna = OtherUser("anna$n", "Anna", "A$n")
        start()
        val annas = anna.startWithMe()
        // Delegates everything to the local service except createIfNotExists, which throws, so
        // storing the requested conversation fails.
        val refusing = object : IConversationService by local() {
            override fun createIfNotExists(conversation: Conversation, interlocutors: List<ConversationService.ExtendedInterlocutor>) = throw BusinessException("refused")
        }
        val outcomes = mutableListOf<String>()
        // The processor is built by hand with a JSON payload carrying the conversation id; its
        // callbacks record each outcome.
        ConversationRequestedReplayActionProcessor("{\"conversationId\":\"${annas.first}\"}", activity, refusing, SyncController.instance.messageService).apply {
            onFinished = { outcomes.add("finished") }
            onFail = { outcomes.add("failed") }
        }.process()
        await { outcomes.isNotEmpty() }
        // Gives any late onFinished a second of looper time to show up before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("failed"), outcomes)
    }
}

/** The replay actions of another member's device that has no push token. */
private class OthersReplayActionsRequest : IRequest<GetReplayActionsResponse> {
    /**
     * Posted to "replayactions" with authentication; the answer parses as
     * GetReplayActionsResponse, whose replayActions receive() reads.
     */
    override val route = "replayactions"
    override val restVerb = RestVerb.POST
    override val typeOut = GetReplayActionsResponse::class.java
    override val requiresAuthentication = true
}
