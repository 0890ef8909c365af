/*
 * Drives the whole app under Robolectric. Each test logs in a fresh user, starts MainActivity and
 * has another member open a conversation through the backend. Pushes the backend emits are
 * captured in a list and handed to the app's push service by hand. Tests then act through the chat
 * dialog's views, notifications and receivers. They check the local Message box and the backend's
 * copy, which the other member reads and decrypts. Pushes reach the app only when deliverPushes
 * runs, so most waitUntil polls call it; the delivered cursor keeps each push from being handed
 * over twice.
 */
package info.garmerix.cathmessenger

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.annotations.Expose
import com.sun.net.httpserver.HttpServer
import info.garmerix.cathmessenger.backend.request.*
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetReplayActionsResponse
import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry
import info.garmerix.cathmessenger.backendstub.BackendStub
import info.garmerix.cathmessenger.broadcastreceivers.MessageRespondInStatusBarBroadcastReceiver
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.customcontrols.DayDelimiter
import info.garmerix.cathmessenger.customcontrols.MessageCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.models.*
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.firebase.CathMessengerNotificationService
import info.garmerix.cathmessenger.statusbar.CHANNEL_ID
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController
import info.garmerix.cathmessenger.sync.SyncController
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID

/** Messaging, notifications and the replay engine, from the app's start against the backend stand-in. */
class MessagingTest : AppTest() {
    /**
     * Each entry is the target device token paired with the push data's first value, the action
     * string. The list is synchronized so the sink can add while the test reads; readers iterate
     * over toList() snapshots.
     */
    private val pushes = java.util.Collections.synchronizedList(mutableListOf<Pair<String, String>>())
    /**
     * Index of the next push deliverPushes looks at; every push below it counts as handled, and
     * setting it to pushes.size skips the pending ones.
     */
    private var delivered = 0
    /**
     * Registered as the other member's push token, so pushes meant for them can be told apart from
     * this device's token in otherGot.
     */
    private val otherDevice = "device-" + UUID.randomUUID()
    private lateinit var activity: MainActivity
    /**
     * Lazy, so setup, newIntent and the lifecycle calls all act on the same activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private lateinit var me: Credential
    private lateinit var other: OtherUser
    private lateinit var conversationId: UUID
    private lateinit var key: String
    private val app get() = RuntimeEnvironment.getApplication() as GlobalState
    /**
     * Null before the chat dialog is shown and again after it closes, which the
     * conversation-deletion check relies on.
     */
    private val chat get() = activity.fragmentManager.findFragmentByTag("ChatDialog") as ChatDialog?
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Logs in and starts the app; another member opens a conversation with me, which reaches the app by replay. */
    private fun startWithConversation() {
        // Records every push the backend sends, whatever its target, for deliverPushes and
        // otherGot to filter later.
        backend.pushSink = BackendStub.PushSink { t, d -> pushes.add(t to d.values.first()) }
        me = logInNewUser("me" + System.nanoTime())
        activity = controller.setup().get()
        // Waits for the first sync and an empty service bus, so later requests are not mixed with
        // startup traffic.
        waitUntil { SyncController.instance.syncPerformedSuccessfully && app.boxStore!!.boxFor(ServiceBusEntry::class.java).count() == 0L }
        other = OtherUser("other" + System.nanoTime())
        // Gives the other member a device token, so receipts and typing notices sent to them show
        // up in pushes.
        other.send(RegisterFCMTokenRequest().apply { token = otherDevice })
        key = generateSecureKey(75)
        conversationId = UUID.randomUUID()
        // The conversation key goes to the backend twice, once sealed with each member's RSA
        // public key.
        other.send(CreateConversationRequest(conversationId, me.userId, key.encryptUsingRSA(other.publicKey), key.encryptUsingRSA(me.publicKey), null))
        // The stored join message shows the conversation arrived through replay. Pushes that come
        // in during the wait are forwarded on each poll.
        waitUntil { deliverPushes(); stored().any { it.type == MessageType.CONVERSATION_JOIN } }
    }

    /** Hands the new pushes meant for this device to the app's push service, as Firebase would. */
    private fun deliverPushes() {
        // A fresh service per call; each push reaches onMessageReceived as a RemoteMessage whose
        // data holds the action under "action".
        val service = Robolectric.buildService(CathMessengerNotificationService::class.java).create().get()
        // The cursor advances even for pushes to other devices, so each push is inspected exactly
        // once.
        while (delivered < pushes.size) pushes[delivered++].let { if (it.first == getDeviceToken()) service.onMessageReceived(RemoteMessage(mapOf("action" to it.second))) }
    }

    private fun otherGot(value: String) = pushes.toList().any { it.first == otherDevice && it.second == value }

    /**
     * Reads the whole Message box and filters in memory to the main conversation only.
     */
    private fun stored() = app.boxStore!!.boxFor(Message::class.java).all.filter { it.conversationId == conversationId }
    private fun stored(id: UUID) = stored().firstOrNull { it.id == id }
    /**
     * Matches on content and on me as interlocutor, so only my own messages count; the first match
     * wins if texts repeat.
     */
    private fun mine(text: String) = stored().firstOrNull { it.content == text && it.interlocutorId == me.userId }

    /**
     * Returns the id chosen here, so a test can look the message up even when the app never stores
     * it. withKey lets a test seal the text with a wrong key.
     */
    private fun otherSends(text: String, on: DateTime = DateTime.now(DateTimeZone.UTC), withKey: String = key, from: OtherUser = other, into: UUID = conversationId) = UUID.randomUUID().also { id ->
        from.send(SendTextTypeMessageRequest().apply {
            // this.id is needed because the lambda parameter is also named id; inside apply,
            // conversationId names the request's field, not the test's.
            this.id = id; conversationId = into; encryptedMessage = AESCrypto(withKey).encrypt(text); createdOn = on
        })
    }

    /** The message as the backend keeps it, read and decrypted by the other member. */
    private fun onBackend(id: UUID) = other.send(GetMessageRequest(id))!!.let { it to AESCrypto(key).decryptAsString(it.encryptedMessage) }

    /** My replay actions still pending on the backend, asked through the app's own client. */
    private fun pendingActions(): List<ReplayAction> {
        // Set from the callback thread and polled by waitUntil; only the success callback is
        // supplied.
        var result: List<ReplayAction>? = null
        RestClient(app, GetReplayActionsRequest()).getResponseAsync(object : IAsyncResponse<GetReplayActionsResponse?, BackendError> {
            override fun onSuccess(response: GetReplayActionsResponse?) { result = response!!.replayActions }
        })
        waitUntil { result != null }
        return result!!
    }

    /** Lets time pass on the main looper, so animations run to their end. */
    private fun later(millis: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun openChat() {
        // Clicks the first cell in the conversation list, which is the only one in the tests that
        // call this.
        activity.conversationList.view.findViewById<LinearLayout>(R.id.conversationListCellsArea).getChildAt(0)
            .findViewById<View>(R.id.conversationCellWrapper).performClick()
        waitUntil { chat?.view != null }
    }

    private fun send(text: String) {
        chat!!.view.findViewById<EditText>(R.id.chatDialogMessageTextbox).setText(text)
        chat!!.view.findViewById<View>(R.id.chatDialogSendMessageButton).performClick()
    }

    /**
     * Texts currently rendered in the messages area, including link preview titles and
     * descriptions.
     */
    private fun shown() = shownTexts(chat!!.view.findViewById(R.id.chatDialogMessagesArea))
    /**
     * Finds the rendered MessageCell by its message id among all views of the dialog.
     */
    private fun cell(id: UUID) = getAllViews(chat!!.view).filterIsInstance<MessageCell>().first { it.message.id == id }
    private fun header() = chat!!.view.findViewById<TextView>(R.id.chatDialogHeaderLabel).text.toString()

    /** Long-presses the message and picks the item from its menu. */
    private fun pick(id: UUID, item: Int) {
        // The long press opens the cell's popup menu. Its click listener is then invoked directly
        // with the menu item, as if the item were tapped.
        cell(id).findViewById<View>(R.id.messageCellWrapper).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    /**
     * Notifications use the CHANNEL_ID tag and the conversation UUID's hashCode as id, so each
     * conversation has at most one.
     */
    private fun notification(conversation: UUID = conversationId): Notification? = notifications.getNotification(CHANNEL_ID, conversation.hashCode())
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun sendsTextMessagesAndTypingState() {
        startWithConversation()
        openChat()
        val box = chat!!.view.findViewById<EditText>(R.id.chatDialogMessageTextbox)
        // A single typed character is enough to send the typing notice, seen as a user_is_typing
        // push to the other device.
        box.setText("h")
        waitUntil { otherGot("user_is_typing:$conversationId:${me.userId}:true") }
        // Whitespace-only text is not sent: the stored TEXT list checked below holds exactly the
        // two real messages.
        send("   ")
        send("first")
        assertEquals("", box.text.toString())
        send("second")
        waitUntil { shown().containsAll(listOf("first", "second")) }
        // Local messages keep the order in which they were sent.
        assertEquals(listOf("first", "second"), stored().filter { it.type == MessageType.TEXT }.map { it.content })
        // The backend's copy decrypts with the conversation key back to the typed text.
        for (text in listOf("first", "second")) assertEquals(text, onBackend(mine(text)!!.id).second)

        val name = other.firstName + " " + other.lastName
        other.send(NotifyIsTypingRequest(conversationId, true))
        // The header changes to the full name plus the typing label; later() lets the header
        // animation finish between polls.
        waitUntil { deliverPushes(); later(); header() == "$name " + activity.getString(R.string.is_typing) }
        other.send(NotifyIsTypingRequest(conversationId, false))
        // When typing stops, the header returns to the chat_with label and the name.
        waitUntil { deliverPushes(); later(); header() == activity.getString(R.string.chat_with) + ": $name" }
    }

    @Test
    fun receivesMessagesWithTheirNotification() {
        startWithConversation()
        // A second member with their own conversation and key, so notifications for two
        // conversations coexist.
        val b = OtherUser("b" + System.nanoTime())
        val bKey = generateSecureKey(75)
        val bConversation = UUID.randomUUID()
        b.send(CreateConversationRequest(bConversation, me.userId, bKey.encryptUsingRSA(b.publicKey), bKey.encryptUsingRSA(me.publicKey), null))
        waitUntil { deliverPushes(); app.boxStore!!.boxFor(Message::class.java).all.any { it.conversationId == bConversation } }
        val fromB = otherSends("from b", withKey = bKey, from = b, into = bConversation)
        waitUntil { deliverPushes(); notification(bConversation) != null }
        val older = notification(bConversation)!! // the other conversation's notifications come after it
        // Sealed with a key the app does not hold; the app never stores it, and its replay action
        // stays pending on the backend.
        val bad = otherSends("sealed with a wrong key", withKey = generateSecureKey(75))
        val one = otherSends("one")
        val two = otherSends("two")
        waitUntil { deliverPushes(); stored(two) != null }
        assertEquals(listOf("one", "two"), listOf(one, two).map { stored(it)!!.content })
        assertNull(stored(bad))
        // Each message the app stores is reported back to the sender as a message_delivered push
        // carrying my user id.
        waitUntil { otherGot("message_delivered:$one:${me.userId}") && otherGot("message_delivered:$two:${me.userId}") }
        waitUntil { pendingActions().map { it.jsonPayload }.let { it.size == 1 && bad.toString() in it[0] } }
        assertEquals(other.firstName + " " + other.lastName, notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification lists the unseen messages newest first, one per line.
        assertEquals("two\none", notification()!!.text())

        // Dismissing the notification clears its accumulated lines, so the next one shows only the
        // new message.
        notification()!!.deleteIntent.send()
        val three = otherSends("three")
        waitUntil { deliverPushes(); stored(three) != null }
        assertEquals("three", notification()!!.text())

        assertTrue(notification()!!.flags and Notification.FLAG_AUTO_CANCEL != 0)
        notification()!!.contentIntent.send()
        app.getSystemService(NotificationManager::class.java).cancel(CHANNEL_ID, conversationId.hashCode()) // auto-cancel, as the system does
        // The content intent starts MainActivity; its started intent is fed to the running
        // activity as a new intent.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        waitUntil { chat?.view != null && shown().containsAll(listOf("one", "two", "three")) }
        assertEquals(conversationId, chat!!.conversationId)
        val four = otherSends("four")
        waitUntil { deliverPushes(); stored(four) != null && "four" in shown() }
        // With the chat for this conversation open, a new message in it raises no notification.
        assertNull(notification())

        val dismissed = mutableListOf<UUID>()
        // The dismissal of b's older notification must be reported as a global event carrying
        // fromB's id.
        GlobalEventDispatcher.subscribe(object : IGlobalEvents { override fun onNewMessageNotificationDismissed(messageId: UUID) { dismissed += messageId } })
        older.deleteIntent.send()
        waitUntil { dismissed == listOf(fromB) }
        // b's older content intent still opens b's conversation, not the current one.
        older.contentIntent.send()
        controller.newIntent(shadowOf(app).nextStartedActivity)
        waitUntil { chat?.conversationId == bConversation && "from b" in shown() }
    }

    @Test
    fun repliesFromTheNotification() {
        startWithConversation()
        val ping = otherSends("ping")
        waitUntil { deliverPushes(); notification() != null }
        // The first notification action is the reply, carrying the RemoteInput the receiver reads.
        val action = notification()!!.actions[0]
        // Rebuilds the broadcast from the action's saved intent and attaches the reply under
        // REPLY_CONTENT_TEXT, then calls the receiver directly.
        fun reply(text: String?) = MessageRespondInStatusBarBroadcastReceiver().onReceive(app, Intent(shadowOf(action.actionIntent).savedIntent).also {
            if (text != null) android.app.RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence("REPLY_CONTENT_TEXT", text) })
        })
        // No input and blank input both send nothing; only "pong" ends up stored.
        reply(null)
        reply("   ")
        reply("pong")
        // After a successful reply, the notification text becomes the reply_successful string.
        waitUntil { notification()?.text() == activity.getString(R.string.reply_successful) }
        assertEquals(listOf("pong"), stored().filter { it.interlocutorId == me.userId && it.type == MessageType.TEXT }.map { it.content })
        assertEquals("pong", onBackend(mine("pong")!!.id).second)
        // Replying also marks the message being answered as seen and tells the other device with a
        // messages_seen push naming it.
        assertTrue(stored(ping)!!.seenByMe)
        waitUntil { pushes.toList().any { it.first == otherDevice && it.second.startsWith("messages_seen") && ping.toString() in it.second } }
    }

    @Test
    fun showsDeliveryAndSeenReceiptsOfMyMessages() {
        startWithConversation()
        openChat()
        send("mine")
        send("also mine")
        waitUntil { shown().containsAll(listOf("mine", "also mine")) }
        val ids = listOf("mine", "also mine").map { mine(it)!!.id }
        val wrapper = { id: UUID -> cell(id).findViewById<View>(R.id.messageCellWrapper) }
        // An undelivered message of mine is drawn at 0.6 alpha.
        assertEquals(0.6f, wrapper(ids[0]).alpha)
        val service = Robolectric.buildService(CathMessengerNotificationService::class.java).create().get()
        // The first push claims my own message was delivered to me, the second names an unknown
        // message; neither may mark anything delivered.
        for (mistake in listOf("message_delivered:${ids[0]}:${me.userId}", "message_delivered:${UUID.randomUUID()}:${other.id}"))
            service.onMessageReceived(RemoteMessage(mapOf("action" to mistake)))
        assertFalse(stored(ids[0])!!.delivered)
        ids.forEach { other.send(NotifyMessageReceivedRequest(it)) }
        // Real receipts from the other member set delivered and bring the cell to full alpha.
        waitUntil { deliverPushes(); later(); ids.all { stored(it)!!.delivered && wrapper(it).alpha == 1f } }

        other.send(NotifyMessagesSeenRequest().apply { seenMessageIds = ids })
        val seen = ContextCompat.getColor(activity, R.color.seenMessage)
        val colour = { v: View -> (v.background as ColorDrawable).color }
        // Seen receipts set seenByOthers and colour the text wrapper with the seenMessage colour.
        waitUntil { deliverPushes(); later(); ids.all { stored(it)!!.seenByOthers && colour(cell(it).findViewById(R.id.messageCellTextMessageWrapper)) == seen } }
        // A video message is stored directly so the video wrapper's seen colour can be checked on
        // a cell built by hand.
        val video = Message().apply {
            id = UUID.randomUUID(); conversationId = this@MessagingTest.conversationId; interlocutorId = me.userId
            type = MessageType.VIDEO; delivered = true; seenByOthers = true
        }.also { app.boxStore!!.boxFor(Message::class.java).put(it) }
        assertEquals(seen, colour(MessageCell(activity, video, true, true).findViewById(R.id.messageCellVideoMessageWrapper)))
    }

    @Test
    fun marksMessagesSeenAsTheyShowAndAllAsRead() {
        startWithConversation()
        val jan = otherSends("in january", DateTime(2024, 1, 5, 12, 0, DateTimeZone.UTC))
        val feb = otherSends("in february", DateTime(2024, 2, 5, 12, 0, DateTimeZone.UTC))
        waitUntil { deliverPushes(); stored(feb) != null }
        openChat()
        assertEquals(1, getAllViews(chat!!.view).count { it is DayDelimiter })
        assertFalse(cell(jan).message.seenByMe)
        val observer = chat!!.view.findViewById<View>(R.id.chatDialogScrollView).viewTreeObserver // as the framework reports a scroll
        // Invokes the hidden dispatchOnScrollChanged by reflection so the chat's scroll listeners
        // run as after a real scroll.
        observer.javaClass.getDeclaredMethod("dispatchOnScrollChanged").apply { isAccessible = true }.invoke(observer)
        // Both the stored flag and the cell's own copy must become seen.
        waitUntil { later(100); listOf(jan, feb).all { stored(it)!!.seenByMe && cell(it).message.seenByMe } }
        // One messages_seen push names both messages.
        waitUntil { pushes.toList().any { it.first == otherDevice && it.second.startsWith("messages_seen") && "$jan" in it.second && "$feb" in it.second } }

        val late = otherSends("late")
        waitUntil { deliverPushes(); stored(late) != null && "late" in shown() }
        assertFalse(stored(late)!!.seenByMe)
        // The store is updated by the click itself: the next line checks it without waiting, while
        // the cell catches up later.
        shadowOf(activity).clickMenuItem(R.id.chatMenuMarkAllAsRead)
        assertTrue(stored(late)!!.seenByMe)
        waitUntil { later(100); cell(late).message.seenByMe }
        // The action confirms itself with a toast.
        assertEquals(activity.getString(R.string.all_messages_marked_as_read), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editsAndDeletesMessagesBothWays() {
        startWithConversation()
        val theirs = otherSends("their draft")
        val gone = otherSends("their mistake")
        waitUntil { deliverPushes(); stored(gone) != null }
        openChat()
        send("my draft")
        send("my mistake")
        waitUntil { shown().containsAll(listOf("my draft", "my mistake")) }
        val draft = mine("my draft")!!.id
        val mistake = mine("my mistake")!!.id
        // An empty edit is rejected and leaves the content as it was; the second pass saves "my
        // final".
        for (text in listOf("", "my final")) {
            pick(draft, R.id.messageCellMenuEditMessage)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.messageEditDialogEditedMessage).setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (text.isEmpty()) assertEquals("my draft", stored(draft)!!.content)
        }
        waitUntil { onBackend(draft).second == "my final" }
        assertTrue(stored(draft)!!.wasEdited && "my final" in shown())
        assertEquals(View.VISIBLE, cell(draft).findViewById<View>(R.id.messageCellWasEditedIcon).visibility)
        pick(mistake, R.id.messageCellMenuDeleteMessage)
        // Deletion asks for confirmation; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A deleted message is flagged on the backend and locally, and its text disappears from
        // the chat.
        waitUntil { onBackend(mistake).first.wasDeleted && stored(mistake)!!.wasDeleted && "my mistake" !in shown() }

        // The other member edits their message in place by sending an update with the same id and
        // new ciphertext.
        other.send(UpdateTextTypeMessageRequest().apply {
            id = theirs; conversationId = this@MessagingTest.conversationId; encryptedMessage = AESCrypto(key).encrypt("their final"); createdOn = DateTime.now()
        })
        other.send(DeleteMessageRequest(gone))
        waitUntil { deliverPushes(); stored(theirs)!!.content == "their final" && stored(gone)!!.wasDeleted }
        waitUntil { "their final" in shown() && "their mistake" !in shown() }
        assertEquals(View.VISIBLE, cell(theirs).findViewById<View>(R.id.messageCellWasEditedIcon).visibility)
        // A deleted message keeps its cell, which switches to the deleted layout.
        assertEquals(View.VISIBLE, cell(gone).findViewById<View>(R.id.messageCellMessageDeletedWrapper).visibility)
    }

    @Test
    fun copiesAndSelectsTextAndPreviewsLinks() {
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        val pages = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The %d is filled with the port when the page is served, since the port is only known
        // after binding.
        val image = "<meta property=\"og:image\" content=\"http://127.0.0.1:%d/cat.png\">"
        // /cat carries title, description and image metadata for a preview; /bare carries none.
        for ((path, head) in mapOf("/cat" to "<meta property=\"og:title\" content=\"Cat facts\"><meta name=\"description\" content=\"All about cats\">$image", "/bare" to ""))
            pages.createContext(path) { e -> "<html><head>${head.format(pages.address.port)}</head><body>page</body></html>".toByteArray().let { e.sendResponseHeaders(200, it.size.toLong()); e.responseBody.use { o -> o.write(it) } } }
        // A 30 by 20 PNG, so the thumbnail's decoded size proves the image was fetched.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(30, 20, 1), "png", it) }.toByteArray()
        pages.createContext("/cat.png") { e -> e.sendResponseHeaders(200, png.size.toLong()); e.responseBody.use { it.write(png) } }
        pages.start()
        try {
            startWithConversation()
            val text = "look at http://127.0.0.1:${pages.address.port}/cat"
            val link = otherSends(text)
            val bare = otherSends("and http://127.0.0.1:${pages.address.port}/bare")
            waitUntil { deliverPushes(); stored(bare) != null }
            openChat()
            // The preview's title and description appear among the chat's texts.
            waitUntil { shown().containsAll(listOf("Cat facts", "All about cats")) }
            val thumbnail = cell(link).findViewById<android.widget.ImageView>(R.id.messageCellMessageTextLinkPreviewThumbnail)
            waitUntil { later(250); (thumbnail.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.let { it.width to it.height } == 30 to 20 }
            // A page without metadata gets no preview area at all.
            assertEquals(View.GONE, cell(bare).findViewById<View>(R.id.messageCellMessageTextLinkPreviewArea).visibility)
            pick(link, R.id.messageCellMenuCopyContent)
            assertEquals(text, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
            assertEquals(activity.getString(R.string.successfully_copied_message_content_to_clipboard), ShadowToast.getTextOfLatestToast())
            pick(link, R.id.messageCellMenuSelectText)
            val content = cell(link).findViewById<TextView>(R.id.messageCellMessageTextContent)
            // Select text selects the whole content, from 0 to its length.
            assertEquals(0 to text.length, content.selectionStart to content.selectionEnd)
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            pages.stop(0)
        }
    }

    /** Another member's new profile picture, sent as the stand-in takes it in a JSON body. */
    private class PictureRequest(@Expose val bytes: ByteArray) : IRequest<Unit> {
        override val route = "users/profile"
        override val restVerb = RestVerb.POST
        override val typeOut = Unit::class.java
        override val requiresAuthentication = true
    }

    @Test
    fun replaysEveryKindOfActionAndAcknowledgesIt() {
        startWithConversation()
        openChat()
        val third = OtherUser("third" + System.nanoTime())
        // A pass runs alone: a push while the added member is looked up starts no second pass.
        held = Regex("GET /users/${third.id}")
        other.send(AddInterlocutorToConversationRequest(conversationId, third.id, key.encryptUsingRSA(third.publicKey)))
        waitUntil { deliverPushes(); askedCount("GET /users/${third.id}") == 1 }
        // Counts replay passes so far; the extra push during the held lookup must not start
        // another.
        val passes = askedCount("POST /replayactions")
        push()
        Thread.sleep(1500)
        assertEquals(passes, askedCount("POST /replayactions"))
        // Releasing the lookup lets the pass finish, and the new member's name appears in the
        // header.
        held = null
        waitUntil { deliverPushes(); third.username in header() }
        requestsAnswered()

        // A pass whose acknowledgement fails still lets the next pass run.
        val acknowledgements = askedCount("PUT /replayactions")
        // The acknowledgement fails, yet the leave must still show and a later pass must still
        // run.
        failing = Regex("PUT /replayactions")
        third.send(LeaveConversationRequest(conversationId, false))
        waitUntil { deliverPushes(); third.username !in header() && askedCount("PUT /replayactions") > acknowledgements }
        requestsAnswered()
        failing = null

        // The other member's cached profile picture, whose file name starts with their id; it must
        // be rewritten by replay.
        val picture = java.io.File(app.filesDir, "images/profile").listFiles()!!.first { it.name.startsWith("${other.id}") }
        val before = picture.readBytes()
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(30, 20, 1), "png", it) }
        other.send(PictureRequest(png.toByteArray()))
        waitUntil { deliverPushes(); picture.exists() && !picture.readBytes().contentEquals(before) }
        // By this point every replay action has been acknowledged, none left pending.
        waitUntil { pendingActions().isEmpty() }

        // A pass whose every action fails still lets the next pass run.
        failing = Regex("GET /message/[^/]+$")
        val lost = otherSends("lost at first")
        waitUntil { deliverPushes(); askedCount("GET /message/$lost") == 1 }
        requestsAnswered()
        failing = null
        push()
        waitUntil { stored(lost) != null }

        other.send(DeleteConversationRequest(conversationId))
        // Deleting the conversation closes the open chat and removes the conversation from the
        // app.
        waitUntil { deliverPushes(); chat == null && activity.conversationService.getAll().none { it.id == conversationId } }
        assertTrue(pendingActions().isEmpty())
    }

    @Test
    fun keepsQueuedRequestsThroughATimeoutAndReplaysOnReconnect() {
        startWithConversation()
        controller.pause().stop().start().resume()
        openChat()
        val bus = { app.boxStore!!.boxFor(ServiceBusEntry::class.java).all }
        // While the test holds the backend object's monitor, the send goes unanswered until the
        // app shows its timeout toast.
        synchronized(backend) {
            send("queued")
            waitUntil(40000) { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.server_timeout_message) }
        }
        // The timed-out request stays on the service bus, marked FAILED.
        assertEquals(listOf("FAILED"), bus().map { it.state })
        send("next")
        // The next send empties the bus, and the queued message reaches the backend too.
        waitUntil { bus().isEmpty() && "next" in shown() }
        assertEquals("queued", onBackend(mine("queued")!!.id).second)

        val before = pushes.size
        val away = otherSends("while away")
        // Waits for this device's push, then skips it, so the message can only arrive by replay.
        waitUntil { pushes.drop(before).any { it.first == getDeviceToken() } }
        delivered = pushes.size
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Without an active network, the connectivity broadcast must not fetch anything during the
        // next three seconds.
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        later(3000)
        assertNull(stored(away))
        // Restoring the network and broadcasting again makes the app replay and show the missed
        // message.
        connectivity.setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { stored(away) != null && "while away" in shown() }
    }
}
