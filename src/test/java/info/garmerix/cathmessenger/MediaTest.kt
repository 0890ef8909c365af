/*
 * Drives the messenger's media features end to end under Robolectric: sending gallery images and
 * videos, routing content shared by other apps, offering direct-share targets, downloading and
 * showing received images and videos, and cropping and uploading the profile picture. Each test
 * calls start() to log in a fresh user and wait for the first sync, then opens conversations
 * through converseWith and open. Chat ties the activity to the other member, who acts against the
 * backend: receive has that member upload encrypted media and push it to the app, while sent and
 * media read back what the app delivered and decrypt it with the conversation key. gallery() runs
 * before each test and registers MediaRows as the MediaStore provider, so the gallery lists only
 * what the test inserts. VideoRetriever looks video metadata up by file content, so the duration
 * and frame that video() registers follow the bytes wherever the app copies them.
 */
package info.garmerix.cathmessenger

import android.app.Activity
import android.app.AlertDialog
import android.content.*
import android.database.MatrixCursor
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.media.MediaMetadataRetriever
import android.net.*
import android.os.Looper
import android.provider.MediaStore
import android.text.*
import android.view.View
import android.widget.*
import com.theartofdev.edmodo.cropper.CropImageView
import info.garmerix.cathmessenger.backend.request.*
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.crypto.RSACrypto
import info.garmerix.cathmessenger.customcontrols.*
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ChatDialog
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.android.CONTACTS_SHARE_CONVERSATION_KEY
import info.garmerix.cathmessenger.services.android.DirectContactsShareChooserService
import info.garmerix.cathmessenger.services.conversation.ConversationService
import info.garmerix.cathmessenger.sync.SyncController
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID
import kotlin.math.abs
import org.joda.time.DateTime
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/** Images, videos, sharing and profile pictures from the program's start. */
@Config(shadows = [MediaTest.VideoRetriever::class])
class MediaTest : AppTest() {

    /** MediaStore as the gallery reads it: the rows the test inserts through the ContentResolver, per table. */
    class MediaRows : ContentProvider() {
        /**
         * Keyed by the full table URI, so the images and videos tables stay apart; an insert
         * appends, and a duplicate insert is kept as a second row.
         */
        private val rows = mutableMapOf<Uri, MutableList<ContentValues>>()
        override fun onCreate() = true
        /**
         * Returns the table URI, not a row URI; null values throw through the !!.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri { rows.getOrPut(uri) { mutableListOf() }.add(values!!); return uri }
        /**
         * Selection, arguments and sort order are ignored, so every row of the table comes back in
         * insertion order, holding only the requested columns. A column missing from a row reads
         * as null, an unknown table gives an empty cursor, and a null projection throws once there
         * are rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { rows[uri].orEmpty().forEach { v -> addRow(projection!!.map { v.get(it) }) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Deleting and updating change nothing and report zero rows.
         */
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    /** No codec runs here: a video file is known by its bytes, so any copy of it has the length and frame the test gave it. */
    @Implements(MediaMetadataRetriever::class)
    class VideoRetriever : ShadowMediaMetadataRetriever() {
        /**
         * The key comes from the file's bytes, so a file with the same bytes at another path, such
         * as a copy the app writes, finds the same metadata; a missing file makes readBytes throw.
         */
        @Implementation override fun setDataSource(path: String) = setDataSource(DataSource.toDataSource(byContent(File(path))))
        /**
         * Only the URI's path is used, read as a file path, so this works only when that path
         * names a real file.
         */
        @Implementation override fun setDataSource(context: Context, uri: Uri) = setDataSource(uri.path!!)
    }

    /**
     * Bundles the app's activity with the other member and the conversation id, so the helpers
     * below can act from both sides.
     */
    class Chat(val activity: MainActivity, val other: OtherUser, val id: UUID) {
        /** The conversation key as the other member unwraps it. */
        val key: String by lazy { RSACrypto(other.send(GetConversationsRequest())!!.conversations.first { it.id == id }.encryptedConversationKey, other.privateKey).decrypt() }
        /**
         * Looked up on every access, so after the chat is reopened it returns the new ChatDialog's
         * view; it throws while no ChatDialog is shown.
         */
        val view: View get() = activity.fragment("ChatDialog")!!.view
    }

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Appended to usernames, e.g. "olga" + tag, so users created by different test runs have
     * different names.
     */
    private val tag = System.nanoTime()
    /**
     * Differs from red by 128 in the green channel, well beyond isAbout's tolerance, so an orange
     * picture cannot pass for a red one.
     */
    private val orange = Color.rgb(255, 128, 0)
    private fun text(id: Int) = context.getString(id)

    /**
     * Runs before each test, so every gallery query the app makes reaches the MediaRows provider
     * with an empty set of rows.
     */
    @Before
    fun gallery() {
        Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
    }

    /** Lets the clock run, so animations and delayed posts finish. */
    private fun settle(millis: Long = 700) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A solid colour compressed at quality 90; the default size is 64x48, and tests give other
     * widths, such as 80, to tell pictures apart after they have been decoded.
     */
    private fun jpeg(color: Int, width: Int = 64, height: Int = 48) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.toByteArray(Bitmap.CompressFormat.JPEG, 90)

    /**
     * The nanoTime in the name keeps two pictures made in the same test from overwriting each
     * other.
     */
    private fun picture(color: Int, width: Int = 64, height: Int = 48) = File(context.cacheDir, "pic-${System.nanoTime()}.jpg").apply { writeBytes(jpeg(color, width, height)) }

    /**
     * The 5000 bytes mix in the file name's hash, so videos made at different moments usually
     * differ in content and get separate metadata keys.
     */
    private fun video(millis: Long) = File(context.cacheDir, "vid-${System.nanoTime()}.mp4").also { f ->
        f.writeBytes(ByteArray(5000) { (it * 7 + f.name.hashCode()).toByte() })
        // The duration in milliseconds decides acceptance: 4000 and 3000 are sent, while 150000 is
        // refused as too long.
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "$millis", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "64", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "48")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(byContent(f), key, value) }
        // The frame is registered at millis * 500 microseconds, the middle of the clip; for 4000
        // ms that is 2,000,000 µs. Its green colour is what the tests look for in the thumbnails.
        ShadowMediaMetadataRetriever.addFrame(byContent(f), millis * 500, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
    }

    /**
     * Videos go to the video table and everything else to the images table, each row holding only
     * the file path and its modification time as text.
     */
    private fun addToGallery(file: File, isVideo: Boolean) = context.contentResolver.insert(
        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path); put(MediaStore.MediaColumns.DATE_MODIFIED, "${file.lastModified()}") })

    /** A file another app offers under a content URI. */
    private fun offered(file: File): Uri = Uri.parse("content://other.app/${file.name}").also { shadowOf(context.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }

    /**
     * Must run before converseWith: it logs in a new user, takes the activity through setup, and
     * waits until the first sync has succeeded.
     */
    private fun start(): ActivityController<MainActivity> {
        logInNewUser("me$tag")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { waitUntil { SyncController.instance.syncPerformedSuccessfully } }
    }

    /** A one-to-one conversation that the app starts with the other member. */
    private fun MainActivity.converseWith(other: OtherUser): Chat {
        // Filled only by the success callback; the wait below polls until the conversation id has
        // arrived.
        var id: UUID? = null
        conversationService.initiate(other.id, object : IAsyncResponse<UUID, ConversationService.ConversationServiceError> {
            override fun onSuccess(response: UUID) { id = response }
        })
        waitUntil { id != null }
        return Chat(this, other, id!!)
    }

    /**
     * The list is rendered before selecting, then the wait holds until the ChatDialog has a view,
     * so chat.view is usable when this returns.
     */
    private fun Chat.open() = also {
        activity.conversationList.renderList()
        activity.conversationList.onConversationSelected(id)
        waitUntil { activity.fragment("ChatDialog")?.view != null }
    }

    /** The other member sends a media message, encrypted with the conversation key, and the push reaches the app. */
    private fun Chat.receive(type: MessageType, content: ByteArray, thumbnail: ByteArray = ByteArray(0)): UUID {
        // Each call uses a fresh message id, and the thumbnail is encrypted even when it is the
        // default empty array.
        val request = SendMediaMessageTypeRequest().also {
            it.id = UUID.randomUUID(); it.conversationId = id; it.createdOn = DateTime.now(); it.type = type; it.encryptedVideoThumbnail = AESCrypto(key).encrypt(thumbnail)
        }
        // The content is encrypted with the same conversation key as the thumbnail and uploaded
        // separately; push() then delivers the notification to the app.
        other.upload(request, AESCrypto(key).encrypt(content))
        push()
        // The id is returned so that tests can find the file the app keeps under that id.
        return request.id
    }

    /**
     * Messages as the other member sees them, limited to 20 by the request, so counts such as 3
     * are exact.
     */
    private fun Chat.sent() = other.send(GetMessagesRequest(id, 20))!!.messages
    /**
     * With thumbnail set, "/thumbnail" is added to the message path; the bytes fetched are
     * decrypted with the conversation key before they are returned.
     */
    private fun Chat.media(messageId: UUID, thumbnail: Boolean = false) =
        AESCrypto(key).decrypt(ByteBuffer.wrap(other.http("media/message/$messageId" + if (thumbnail) "/thumbnail" else "")))
    private fun read(uri: Uri) = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Includes only views of type T among those getAllViews returns.
     */
    private inline fun <reified T : View> View.all(): List<T> = getAllViews().filterIsInstance<T>()
    /**
     * Null while the view has no drawable; a drawable of another type makes the cast throw.
     */
    private fun shown(view: ImageView) = (view.drawable as BitmapDrawable?)?.bitmap
    /**
     * Samples only the centre pixel and requires each channel to lie within 29 of the target, so
     * JPEG noise such as (252, 3, 1) still counts as red.
     */
    private fun Bitmap.isAbout(color: Int) = getPixel(width / 2, height / 2).let { p ->
        listOf<(Int) -> Int>(Color::red, Color::green, Color::blue).all { abs(it(p) - it(color)) < 30 }
    }
    /**
     * Returns null when the bytes are not a decodable image, which is how a corrupt kept file
     * shows up.
     */
    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog()
    /** Every text the text views under this one are given from now on, e.g. progress. */
    private fun View.textsFromNowOn() = mutableListOf<String>().also { seen ->
        all<TextView>().forEach { it.addTextChangedListener(object : TextWatcher {
            // Only onTextChanged records anything; listeners go onto the text views present at the
            // moment of the call, so views added later are not watched.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { seen += "$s" }
            override fun afterTextChanged(s: Editable?) {}
        }) }
    }
    /**
     * The long click opens the cell's popup, and the item's listener is then invoked directly with
     * the chosen item.
     */
    private fun MessageCell.menu(item: Int) {
        findViewById<View>(R.id.messageCellWrapper).performLongClick()
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }
    }

    /**
     * The whole text must be the label, a space, digits and a percent sign, e.g. "Sending 42%";
     * the label is inserted into the pattern as written.
     */
    private fun List<String>.progressOf(label: String) = any { it.matches(Regex("$label \\d+%")) }

    @Test
    fun galleryImagesAndVideosAreSent() {
        val chat = start().get().converseWith(OtherUser("olga$tag", "Olga")).open()
        // Red is 64x48 and blue 80x60, so the widths identify them; the clip lasts 4 s and long
        // lasts 150 s.
        val red = picture(Color.RED); val blue = picture(Color.BLUE, 80, 60); val clip = video(4000); val long = video(150000)
        // Only the two videos go into the video table.
        listOf(red, blue, clip, long).forEach { addToGallery(it, it == clip || it == long) }
        val send = chat.view.findViewById<Button>(R.id.chatDialogMediaSelectionSendButton)
        val grid = chat.view.findViewById<GridView>(R.id.chatDialogMediaThumbnailsGrid)
        // Opens the media dialog, waits until all four cells have metadata, clicks send once while
        // nothing is chosen, picks the given files by path, and sends once the label has switched
        // to send.
        fun choose(vararg files: File) {
            chat.view.findViewById<View>(R.id.chatDialogMediaDialogLauncherButton).performClick()
            waitUntil { settle(100); grid.adapter?.count == 4 && grid.all<GalleryItemCell>().count { it.metadata != null } == 4 }
            assertEquals(text(R.string.selected_at_least_one_item), send.text.toString())
            send.performClick()
            // Cells are matched by their metadata path against the paths of the given files.
            for (i in 0 until grid.childCount) if ((grid.getChildAt(i) as GalleryItemCell).metadata!!.path.path in files.map { it.path })
                grid.performItemClick(grid.getChildAt(i), i, i.toLong())
            assertEquals(text(R.string.send), send.text.toString())
            send.performClick()
        }

        // An item selected, scrolled out of view and back, shows selected still, and a click unselects it.
        val launcher = chat.view.findViewById<View>(R.id.chatDialogMediaDialogLauncherButton)
        launcher.performClick()
        waitUntil { settle(100); grid.all<GalleryItemCell>().count { it.metadata != null } == 4 }
        val cell = grid.getChildAt(0) as GalleryItemCell
        val path = cell.metadata!!.path
        // Rebinds the same cell for another position and waits until the cell holds the first
        // item's path exactly when the position is 0.
        fun showIn(position: Int) = grid.adapter.getView(position, cell, grid).also { waitUntil { settle(100); (cell.metadata!!.path == path) == (position == 0) } }
        // A selected item is marked by a colour filter on its thumbnail.
        fun grey() = cell.findViewById<ImageView>(R.id.galleryItemCellThumbnailImage).colorFilter != null
        // Selecting item 0 and rebinding the cell to item 3 must drop the filter; binding back to
        // 0 must bring it back.
        grid.performItemClick(cell, 0, 0)
        showIn(3)
        assertFalse(grey())
        showIn(0)
        assertTrue(grey())
        // A second click unselects the item, and the label returns to the one for no choice.
        grid.performItemClick(cell, 0, 0)
        assertEquals(text(R.string.selected_at_least_one_item), send.text.toString())
        // The launcher is clicked again and the clock settles before choose() opens the dialog
        // afresh.
        launcher.performClick()
        settle()

        choose(red, blue, clip)
        // Watches the texts of the latest alert from here on, to catch the progress percentages
        // while sending.
        val progress = latestAlert()!!.window!!.decorView.textsFromNowOn()
        // Three cells are expected: two images and the 4 s clip.
        waitUntil { settle(100); chat.view.all<MessageCell>().size == 3 }
        assertEquals(3, chat.sent().size)
        // Both a transcoding percentage and a sending percentage must have been shown.
        assertTrue(progress.progressOf(text(R.string.transcoding_video_file)) && progress.progressOf(text(R.string.sending)))
        // Keyed by type, so the two images collapse into one entry; that is why their widths are
        // checked from the full list below.
        val sent = chat.sent().associateBy { it.type }
        assertEquals(setOf(MessageType.IMAGE, MessageType.VIDEO), sent.keys)
        // Widths 64 and 80 show that both the red and the blue picture arrived.
        assertEquals(setOf(64, 80), chat.sent().filter { it.type == MessageType.IMAGE }.map { decode(chat.media(it.id)).width }.toSet())
        // The video stored on the backend, once decrypted, must be byte for byte the gallery file.
        assertArrayEquals(clip.readBytes(), chat.media(sent[MessageType.VIDEO]!!.id))
        // The thumbnail must show the green frame registered in video().
        assertTrue(decode(chat.media(sent[MessageType.VIDEO]!!.id, thumbnail = true)).isAbout(Color.GREEN))

        settle()
        // The 150 s clip must be refused with the duration alert, and nothing more is sent.
        choose(long)
        waitUntil { settle(100); latestAlert()?.let { shadowOf(it).message } == text(R.string.video_duration_not_allowed) }
        assertEquals(3, chat.sent().size)

        // The sent video, its gallery file gone, plays from the backend; on Wi-Fi nothing is asked.
        clip.delete()
        // A connected Wi-Fi network, so playing must not raise the cellular-data warning.
        shadowOf(context.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // Exactly one video cell exists; it is played through the cell's menu.
        chat.view.all<MessageCell>().single { it.relatedMessage.type == MessageType.VIDEO }.menu(R.id.messageCellPlayVideo)
        waitUntil { settle(100); shadowOf(chat.activity).peekNextStartedActivity() != null }
        // With the gallery file deleted, the played data must match the backend copy.
        assertArrayEquals(chat.media(sent[MessageType.VIDEO]!!.id), read(shadowOf(chat.activity).nextStartedActivity.data!!))
    }

    @Test
    fun sharedImageAndVideoAreSentToTheChosenConversation() {
        // Two one-to-one conversations are created, then this activity is destroyed so that the
        // share starts a new one.
        val first = start()
        val olga = first.get().converseWith(OtherUser("olga$tag", "Olga"))
        val pavel = first.get().converseWith(OtherUser("pavel$tag", "Pavel"))
        first.pause().stop().destroy()

        // An image shared by another app under a content URI, 80 pixels wide so it can be
        // recognised after upload.
        val image = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, offered(picture(Color.BLUE, 80, 60)))
        val shared = Robolectric.buildActivity(MainActivity::class.java, image).setup()
        // Looks the selector fragment up again on each call, returning null once it is gone.
        val selector = { shared.get().fragment("ExternalShareConversationSelectorDialog")?.view }
        waitUntil { selector()?.all<ConversationCell>()?.size == 2 }
        // Pavel's conversation is chosen from the two offered.
        selector()!!.all<ConversationCell>().first { it.conversationId == pavel.id }.findViewById<View>(R.id.conversationCellWrapper).performClick()
        waitUntil { settle(100); shared.get().openChatId() == pavel.id }
        assertEquals(text(R.string.message_successfully_shared), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(MessageType.IMAGE), pavel.sent().map { it.type })
        // A width of 80 shows that the shared picture is what Pavel's conversation received.
        assertEquals(80, decode(pavel.media(pavel.sent()[0].id)).width)
        assertTrue(olga.sent().isEmpty())

        // Back to the list and into the background; shared text is not for this app, a video shared straight to Olga is.
        shared.get().doBack(); settle()
        // The activity goes into the background and receives a text share, which must not bring up
        // the selector.
        shared.pause().stop().restart().newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"))
        settle()
        assertNull(selector())
        val clip = video(3000)
        // The extra names Olga's conversation, so the video goes straight there with no selector,
        // and the activity is then resumed.
        shared.newIntent(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, offered(clip)).putExtra(CONTACTS_SHARE_CONVERSATION_KEY, olga.id.toString())).resume()
        waitUntil { settle(100); shared.get().openChatId() == olga.id }
        assertEquals(listOf(MessageType.VIDEO), olga.sent().map { it.type })
        assertArrayEquals(clip.readBytes(), olga.media(olga.sent()[0].id))
        // Pavel's conversation still holds only the earlier image.
        assertEquals(1, pavel.sent().size)
    }

    /**
     * Null while no ChatDialog is shown; a fragment of another type under that tag would make the
     * cast throw.
     */
    private fun MainActivity.openChatId() = (fragment("ChatDialog") as ChatDialog?)?.conversationId

    @Test
    fun directShareOffersOneToOneConversationsWithTheirPictures() {
        // Olga has a red profile picture on the backend, while Pavel has none.
        val activity = start().get()
        val olga = OtherUser("olga$tag", "Olga").apply { upload(UpdateProfileRequest(jpeg(Color.RED)), jpeg(Color.RED)) }
        val pavel = OtherUser("pavel$tag", "Pavel")

        // Olga is found through the search, her picture shown in the result, and chosen.
        activity.launchSearchUsers(activity.findViewById(R.id.mainActivitySearchUsersButton))
        waitUntil { activity.fragment("SearchUsersDialog")?.view != null }
        val search = activity.fragment("SearchUsersDialog")!!.view
        search.findViewById<EditText>(R.id.searchUsersDialogSearchCriteriaInput).setText("olga$tag")
        // singleOrNull yields null while there are no result cells or more than one.
        val result = { search.all<UserSearchResultCell>().singleOrNull() }
        // The cell shows the placeholder until the download arrives.
        waitUntil { settle(100); result()?.let { shown(it.findViewById(R.id.userSearchResultCellProfilePicture)) }?.isAbout(Color.RED) == true }
        // Clicking the result must create exactly one conversation, which the wait below checks.
        result()!!.findViewById<View>(R.id.userSearchResultCellWrapper).performClick()
        waitUntil { activity.conversationService.getAll().size == 1 }
        val withOlga = activity.conversationService.getAll().single().id
        // Besides Olga, a one-to-one conversation with Pavel and a conversation with Quinn to
        // which Pavel is then added.
        val withPavel = activity.converseWith(pavel).id
        val group = activity.converseWith(OtherUser("quinn$tag", "Quinn")).id
        var added = false
        activity.conversationService.addInterlocutorToConversationWithBackend(pavel.id, group, object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) { added = true }
        })
        // Set only by the success callback; the wait holds until the backend has accepted Pavel.
        waitUntil { added }

        // A new service is built on each call, so every list reflects the current conversations.
        fun targets() = Robolectric.buildService(DirectContactsShareChooserService::class.java).create().get()
            .onGetChooserTargets(ComponentName(context, MainActivity::class.java), IntentFilter(Intent.ACTION_SEND))
        val targets = targets()
        // Only the two one-to-one conversations are offered, with titles of name and username and
        // the conversation id in the extras; the group is absent.
        assertEquals(mapOf("Olga olga$tag" to "$withOlga", "Pavel pavel$tag" to "$withPavel"), targets.associate { "${it.title}" to it.intentExtras.getString(CONTACTS_SHARE_CONVERSATION_KEY) })
        // Sorted by title: Olga, who has a picture, gets a bitmap icon, and Pavel gets a resource
        // icon.
        assertEquals(listOf(Icon.TYPE_BITMAP, Icon.TYPE_RESOURCE), targets.sortedBy { "${it.title}" }.map { it.icon.type })

        // Past a hundred one-to-one conversations, every one is still offered.
        repeat(100) { i ->
            val other = ConversationService.ExtendedInterlocutor().apply { id = UUID.randomUUID(); username = "u$i"; invitedByUserId = activity.getCredentials().userId }
            // The user's own side, invited by the other member, created only locally through
            // createIfNotExists.
            val me = ConversationService.ExtendedInterlocutor().apply { id = activity.getCredentials().userId; invitedByUserId = other.id }
            activity.conversationService.createIfNotExists(Conversation().apply { id = UUID.randomUUID() }, listOf(me, other))
        }
        // The two earlier conversations plus the hundred created here: 2 + 100 = 102.
        assertEquals(102, targets().size)
    }

    @Test
    fun imageMessagesAreDownloadedDecryptedKeptAndViewed() {
        // Olga's magenta picture is what the group cell should show.
        val olga = OtherUser("olga$tag", "Olga").apply { upload(UpdateProfileRequest(jpeg(Color.MAGENTA)), jpeg(Color.MAGENTA)) }
        val chat = start().get().converseWith(olga).open()
        // Red at 64x48 and blue at 80x60, in that order.
        val ids = listOf(chat.receive(MessageType.IMAGE, jpeg(Color.RED)), chat.receive(MessageType.IMAGE, jpeg(Color.BLUE, 80, 60)))
        fun images() = chat.view.all<MessageCell>().map { shown(it.findViewById(R.id.messageCellMessageImage)) }
        waitUntil { settle(100); images().size == 2 && images().all { it != null } }
        assertTrue(images()[0]!!.isAbout(Color.RED) && images()[1]!!.isAbout(Color.BLUE))
        // The files the app is expected to keep for the two messages, one per message id.
        val kept = ids.map { File(context.filesDir, "images/messages/img-$it.jpg") }
        assertTrue(kept.all { it.exists() })
        // The message group's picture is checked against Olga's magenta.
        val groupPicture = chat.view.all<MessageGroupCell>()[0].findViewById<ImageView>(R.id.messageGroupCellProfileImage)
        waitUntil { settle(100); shown(groupPicture)?.isAbout(Color.MAGENTA) == true }

        // Opens the second image, the blue one, through the cell's menu.
        chat.view.all<MessageCell>()[1].menu(R.id.messageCellViewImage)
        val viewed = shadowOf(chat.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "image/*", "info.garmerix.cathmessenger.fileprovider"), listOf(viewed.action, viewed.type, viewed.data!!.authority))
        assertTrue(decode(read(viewed.data!!)).isAbout(Color.BLUE))

        // A kept copy that no longer decodes is fetched again when the chat is opened anew.
        kept[0].writeText("not a picture")
        // Leaving and reopening the chat makes the app load the images again.
        chat.activity.doBack(); settle()
        chat.open()
        waitUntil { settle(100); images().size == 2 && images().all { it != null } }
        assertTrue(images()[0]!!.isAbout(Color.RED))
        // The kept file has been rewritten with a picture that decodes as red.
        assertTrue(decode(kept[0].readBytes()).isAbout(Color.RED))
    }

    @Test
    fun videoMessagesShowThumbnailsAndPlayAfterTheCellularWarning() {
        val chat = start().get().converseWith(OtherUser("olga$tag", "Olga")).open()
        val clips = listOf(video(2000), video(3000))
        // Both clips arrive with green JPEG thumbnails.
        clips.forEach { chat.receive(MessageType.VIDEO, it.readBytes(), jpeg(Color.GREEN)) }
        val cells = { chat.view.all<MessageCell>() }
        // The thumbnail is the wrapper's background, not an ImageView's drawable.
        val thumbnail = { cell: MessageCell -> cell.findViewById<View>(R.id.messageCellVideoMessageWrapper).background as? BitmapDrawable }
        val label = { cell: MessageCell -> cell.findViewById<TextView>(R.id.messageCellVideoMessageVideoActionProposalLabel).text.toString() }
        waitUntil { settle(100); cells().size == 2 && cells().all { thumbnail(it) != null } }
        assertTrue(thumbnail(cells()[0])!!.bitmap.isAbout(Color.GREEN))
        assertEquals(text(R.string.click_to_download_and_play), label(cells()[0]))

        // On cellular data the first play asks first and downloads nothing.
        cells()[0].menu(R.id.messageCellPlayVideo)
        // The latest alert is the cellular warning, and no activity may have started yet.
        val warning = latestAlert()!!
        assertTrue(shownTexts(warning.window!!.decorView).contains(text(R.string.warning_video_message_download)))
        assertNull(shadowOf(chat.activity).nextStartedActivity)
        // Accepting the warning lets the plays in the loop proceed without another warning.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()

        // For each clip: watch the label, play it, wait until it offers to play again, then check
        // for a download percentage and compare the played bytes with the clip.
        for ((i, clip) in clips.withIndex()) {
            val progress = cells()[i].findViewById<View>(R.id.messageCellVideoMessageVideoActionProposalLabel).textsFromNowOn()
            cells()[i].menu(R.id.messageCellPlayVideo)
            waitUntil { settle(100); label(cells()[i]) == text(R.string.click_to_play) }
            assertTrue(progress.progressOf(text(R.string.downloading)))
            val played = shadowOf(chat.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "video/mp4", played.action to played.type)
            assertArrayEquals(clip.readBytes(), read(played.data!!))
        }
    }

    @Test
    fun profilePictureIsCroppedUploadedAndShownEverywhere() {
        val olga = OtherUser("olga$tag", "Olga")
        val activity = start().get()
        activity.converseWith(olga)
        activity.conversationList.renderList()
        // The sidebar header's picture and the conversation cell's picture are both watched.
        val header = activity.sidebarController.headerWrapper.findViewById<ImageView>(R.id.sidebarHeaderProfilePicture)
        val cellPicture = { activity.findViewById<View>(R.id.conversationListCellsArea).all<ConversationCell>().single().findViewById<ImageView>(R.id.conversationCellProfilePicture) }
        waitUntil { settle(100); shown(header) != null && shown(cellPicture()) != null }
        // Before any upload, neither picture may already look orange or cyan.
        assertFalse(shown(header)!!.isAbout(orange) || shown(cellPicture())!!.isAbout(Color.CYAN))

        activity.sidebarController.headerWrapper.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // A cancelled pick must not open the crop dialog.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertNull(activity.fragment("PictureCropDialog"))
        // A 1200x1000 orange picture, larger than the upload, so the scaling can be checked.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(offered(picture(orange, 1200, 1000))))
        val crop = { activity.fragment("PictureCropDialog")?.view }
        waitUntil { settle(100); crop()?.findViewById<CropImageView>(R.id.pictureCropImageView)?.drawable != null }
        crop()!!.findViewById<View>(R.id.pictureCropSaveCropButton).performClick()
        // Saving must close the crop dialog and put the orange picture into the header.
        waitUntil { settle(100); crop() == null && shown(header)!!.isAbout(orange) }
        assertEquals(text(R.string.successfully_updated_profile_picture), ShadowToast.getTextOfLatestToast())
        // The header shows the picture at 60 dp, converted to pixels.
        assertEquals(60.dipToPixels(activity), shown(header)!!.width)
        val uploaded = decode(olga.http("media/user/${activity.getCredentials().userId}/profilePicture"))
        // The uploaded picture is 500x500 whatever the source's 1200x1000.
        assertEquals(500 to 500, uploaded.width to uploaded.height)

        // Olga changes her picture: replay 5 reaches the app and her conversation cell shows the new one.
        olga.upload(UpdateProfileRequest(jpeg(Color.CYAN)), jpeg(Color.CYAN))
        // The push delivers Olga's change to the app.
        push()
        waitUntil { settle(100); shown(cellPicture())!!.isAbout(Color.CYAN) }
    }
}

/**
 * Finds a fragment by its tag, or null when none is attached under that tag.
 */
private fun MainActivity.fragment(tag: String): android.app.Fragment? = fragmentManager.findFragmentByTag(tag)

/** A video's key for the metadata retriever: its content. */
private fun byContent(file: File) = "video:" + file.readBytes().contentHashCode()
