/*
 * Renders one chat message as a list row and keeps it current. The constructor injects services
 * and picks a layout branch by message type: deleted, text with an optional link preview, image,
 * video, or join/leave. Media loads asynchronously through IMediaService, and delivered and seen
 * styling is applied last. Text, image and video rows get a long-press PopupMenu for editing,
 * deleting, copying, selecting or opening media through FileProvider URIs. While attached to a
 * window, the cell listens to GlobalEventDispatcher and matches incoming messages by id before
 * changing anything.
 */
package info.garmerix.cathmessenger.customcontrols

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.squareup.picasso.Picasso
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.appsettings.settings.DownloadVideosOverCellularSetting
import info.garmerix.cathmessenger.appsettings.settings.warnings.ShouldShowVideoMessageDownloadDataChargesWarningSetting
import info.garmerix.cathmessenger.enableIcons
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.get
import info.garmerix.cathmessenger.getFirstHttpLinkOrNull
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.hideKeyboard
import info.garmerix.cathmessenger.inputValue
import info.garmerix.cathmessenger.isCellularNetwork
import info.garmerix.cathmessenger.isNotMe
import info.garmerix.cathmessenger.isOfMediaType
import info.garmerix.cathmessenger.isWifiNetwork
import info.garmerix.cathmessenger.leaveOnlyThese
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.persist
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.showWarningDialog
import info.garmerix.cathmessenger.showYesNoMessageBox
import info.garmerix.cathmessenger.stringEmpty
import io.github.ponnamkarthik.richlinkpreview.MetaData
import io.github.ponnamkarthik.richlinkpreview.ResponseListener
import io.github.ponnamkarthik.richlinkpreview.RichPreview
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch

/**
 * This authority is passed to FileProvider.getUriForFile and must equal that of a FileProvider the
 * app declares, or URI creation fails.
 */
private const val FILE_PROVIDER = "info.garmerix.cathmessenger.fileprovider"

/**
 * delivered only sets the bubble alpha for text rows. message is replaced by onMessageUpdated, and
 * isAppend is forwarded unchanged with the image-rendered event.
 */
@BindsToLayout(layoutId = R.layout.message_cell)
class MessageCell(
    internal val activity: Activity,
    internal var message: Message,
    private val delivered: Boolean,
    internal val isAppend: Boolean
) : CustomControl(activity), IGlobalEvents {

    /**
     * These are filled by the inject call at the top of init; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var mediaService: IMediaService
    @Inject lateinit var messageService: IMessageService
    @Inject lateinit var conversationService: IConversationService
    /**
     * This reads the current message on each access, so it follows replacements made by
     * onMessageUpdated.
     */
    val relatedMessage get() = message

    init {
        // This call must stay first, because the branches below use mediaService and
        // conversationService.
        GlobalState.servicesComponentGraph.inject(this)
        // A deleted message skips all type-specific setup, including the popup menu, so it offers
        // no long-press actions.
        if (message.wasDeleted)
            setDeleted()
        else if (message.type == MessageType.TEXT) {
            findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper).hide()
            findViewById<FrameLayout>(R.id.messageCellImageMessageWrapper).hide()
            findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).show()
            findViewById<CMTextView>(R.id.messageCellMessageTextContent).text = message.content
            // setProperBackground sets alpha from the delivered argument; for the user's own
            // messages, setMessageSeenOrDeliveredState later overrides it with message.delivered.
            setProperBackground()
            showLinkPreviewIfAny()
            setFloatingMenu()
            if (relatedMessage.wasEdited) findViewById<ImageView>(R.id.messageCellWasEditedIcon).show()
        }
        else if (message.type == MessageType.IMAGE) {
            findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).hide()
            findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper).hide()
            findViewById<FrameLayout>(R.id.messageCellImageMessageWrapper).show()
            // The bitmap is applied through onUi, so the ImageView is touched on the UI thread.
            // The rendered event then goes to every subscriber, carrying isAppend.
            CoroutineScope(Main).launch{
                mediaService.getImageForMessage(message.id, 2) {
                    onUi { findViewById<ImageView>(R.id.messageCellMessageImage).setImageBitmap(it) }
                    GlobalEventDispatcher.dispatch { it.onImageMessageFinishedRendering(isAppend) }
                }
            }
            setFloatingMenu()
        }
        else if (message.type == MessageType.VIDEO) {
            findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).hide()
            findViewById<FrameLayout>(R.id.messageCellImageMessageWrapper).hide()
            findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper).show()
            setFloatingMenu()
            // The label depends on whether the video can already be served locally.
            setDownloadVideoProposalLabel()
            CoroutineScope(Main).launch{
                mediaService.getThumbnailForVideoMessage(message.id) {
                    onUi {
                        if (it != null)
                            findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper).background = BitmapDrawable(activity.resources, it)
                    }
                }
            }
        }
        else if (message.type == MessageType.CONVERSATION_JOIN || message.type == MessageType.CONVERSATION_LEAVE) {
            showAsJoinOrLeave()
        }
        // These run for every branch, including deleted and join/leave rows.
        setMessageSeenOrDeliveredState()
        setMessageSeenBar(false)
    }

    /**
     * Builds the long-press menu, anchored to the current content view. Only TEXT, IMAGE and VIDEO
     * are accepted, and any other type throws; init calls this only from those three branches.
     */
    private fun setFloatingMenu(){
        val messageView = when(message.type){
            MessageType.TEXT ->  findViewById<CMTextView>(R.id.messageCellMessageTextContent)
            MessageType.IMAGE -> findViewById<ImageView>(R.id.messageCellMessageImage)
            MessageType.VIDEO -> findViewById<ImageView>(R.id.messageCellVideoMessageThumbnail)
            else -> throw ShitHappensException("It's not possible to set a floating menu on something different than IMAGE, TEXT or VIDEO")
        }
        val menu = PopupMenu(activity, messageView)
        menu.menuInflater.inflate(R.menu.message_cell_menu, menu.menu)
        val messageIsNotMine = relatedMessage.isNotMine(context)
        // Ownership removals come first: edit is dropped for others' messages and for media, and
        // delete is dropped only for others' messages. The per-type lists below then name the
        // inflated items each type may keep.
        if (messageIsNotMine || relatedMessage.isOfMediaType()) menu.menu.removeItem(R.id.messageCellMenuEditMessage)
        if (messageIsNotMine) menu.menu.removeItem(R.id.messageCellMenuDeleteMessage)
        if (message.type == MessageType.IMAGE) menu.menu.leaveOnlyThese(listOf(R.id.messageCellViewImage, R.id.messageCellMenuDeleteMessage))
        if (message.type == MessageType.VIDEO) menu.menu.leaveOnlyThese(listOf(R.id.messageCellPlayVideo, R.id.messageCellMenuDeleteMessage))
        if (message.type == MessageType.TEXT) { menu.menu.leaveOnlyThese(listOf(
                R.id.messageCellMenuEditMessage,
                R.id.messageCellMenuDeleteMessage,
                R.id.messageCellMenuCopyContent,
                R.id.messageCellMenuSelectText)
            )
        }
        menu.enableIcons()
        // The listener sits on the whole wrapper while the menu anchors to the content view.
        // Returning true consumes the long press, so no click follows it.
        findViewById<LinearLayout>(R.id.messageCellWrapper).setOnLongClickListener {
            menu.show()
            true
        }
        menu.setOnMenuItemClickListener {
            when(it.itemId){
                R.id.messageCellMenuEditMessage -> { showMessageEditDialog() }
                R.id.messageCellMenuDeleteMessage -> { showMessageDeleteConfirmationDialog() }
                R.id.messageCellViewImage -> openImageInGallery()
                R.id.messageCellPlayVideo -> downloadVideoAndShowIt()
                R.id.messageCellMenuCopyContent -> {
                    // Copies the raw message text as plain clip data and confirms with a long
                    // toast.
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Copied message content", message.content))
                    Toast.makeText(activity, R.string.successfully_copied_message_content_to_clipboard, Toast.LENGTH_LONG).show()
                }
                R.id.messageCellMenuSelectText -> {
                    // This must come before the cast, because making a TextView selectable
                    // switches its text to a Spannable buffer, which Selection.selectAll needs.
                    findViewById<CMTextView>(R.id.messageCellMessageTextContent).setTextIsSelectable(true)
                    Selection.selectAll(findViewById<CMTextView>(R.id.messageCellMessageTextContent).text as Spannable)
                }
            }
            true
        }
    }

    /**
     * Swaps the type's content wrapper for the deleted placeholder inside onUi, so service
     * callbacks can call it. For join/leave and other types, only the placeholder is shown.
     */
    internal fun setDeleted(){
        onUi {
            when(message.type){
                MessageType.TEXT -> findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).hide()
                MessageType.VIDEO -> findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper).hide()
                MessageType.IMAGE -> findViewById<FrameLayout>(R.id.messageCellImageMessageWrapper).hide()
                else -> {}
            }
            findViewById<FrameLayout>(R.id.messageCellMessageDeletedWrapper).show()
        }
    }

    /**
     * Nothing changes until the user confirms and deleteWithBackend reports completion; the row
     * then switches to its deleted look.
     */
    private fun showMessageDeleteConfirmationDialog(){
        activity.showYesNoMessageBox(R.string.are_you_sure_message_delete,
            onPositiveFeedback = {
                messageService.deleteWithBackend(message.id){
                    setDeleted()
                }
            })
    }

    /**
     * Empty input is ignored and the dialog simply closes. Otherwise the keyboard is hidden, the
     * new text goes to messageService, and the local content, displayed text and edited icon
     * change at once without waiting for a result.
     */
    private fun showMessageEditDialog(){
        val dialogBuilder = AlertDialog.Builder(activity)
            .setView(activity.layoutInflater.inflate(R.layout.message_edit_dialog_content, null))
            .setPositiveButton(R.string.update) { dialog, which ->
                val msg = (dialog as Dialog).findViewById<EditText>(R.id.messageEditDialogEditedMessage).inputValue()
                if (msg.length > 0) {
                    activity.hideKeyboard()
                    updateMessage(msg)
                    relatedMessage.content = msg
                    findViewById<CMTextView>(R.id.messageCellMessageTextContent).text = message.content
                    findViewById<ImageView>(R.id.messageCellWasEditedIcon).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setTitle(R.string.edit_message)
        // The EditText is looked up only after show(), once the dialog has its content. Clearing
        // and then appending leaves the cursor after the current text.
        dialogBuilder.show().findViewById<CMEditText>(R.id.messageEditDialogEditedMessage).apply {
            setText(stringEmpty())
            append(relatedMessage.content)
        }
    }

    private fun updateMessage(updatedMessage: String){
        messageService.updateTextMessageContent(updatedMessage, relatedMessage.id, true)
    }

    private fun showLinkPreviewIfAny() {
        var link = message.content.getFirstHttpLinkOrNull() ?: return
        link = link.replace("Http://", "http://").replace("Https://", "https://")
        val normalizedLink = if (link.startsWith("www")) "http://$link" else link
        RichPreview(object : ResponseListener {
            override fun onData(metaData: MetaData?) {
                // && binds tighter than ||, so this skips a null result or one whose description
                // and title are both empty; a result with only one of them is still shown.
                if (metaData == null || metaData.description.isEmpty() && metaData.title.isEmpty())
                    return
                findViewById<CMTextView>(R.id.messageCellMessageTextLinkPreviewTitle).text = metaData.title
                findViewById<CMTextView>(R.id.messageCellMessageTextLinkPreviewDescription).text = metaData.description
                // A blank image URL hides the thumbnail slot instead of leaving it empty.
                if (!metaData.imageurl.isBlank())
                    Picasso.get().load(metaData.imageurl).into(findViewById<ImageView>(R.id.messageCellMessageTextLinkPreviewThumbnail))
                else findViewById<ImageView>(R.id.messageCellMessageTextLinkPreviewThumbnail).hide()
                // Four nested containers are widened to MATCH_PARENT, so the card spans the whole
                // row instead of wrapping to the text length.
                findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).apply { layoutParams = layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT } }
                findViewById<FrameLayout>(R.id.messageCellEffectiveContentWrapper).apply { layoutParams = layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT } }
                findViewById<LinearLayout>(R.id.messageCellWrapper).apply { layoutParams = layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT } }
                findViewById<LinearLayout>(R.id.messageCellOuterWrapper).apply { layoutParams = layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT } }
                findViewById<LinearLayout>(R.id.messageCellMessageTextLinkPreviewArea).apply {
                    // The owner's onPreviewLinkFinishedRendering is handed to fade as its
                    // completion action.
                    fade { onPreviewLinkFinishedRendering() }
                    setOnClickListener {
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizedLink)))
                        } catch (e: java.lang.Exception){
                            Toast.makeText(activity, R.string.cant_open_link, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            // Fetch errors are dropped, and the row stays a plain text message.
            override fun onError(e: java.lang.Exception?) {}
        }).getPreview(normalizedLink)
    }


    /**
     * Acts only on the user's own messages: undelivered rows drop to 0.6 alpha, and seen ones get
     * the seenMessage color on their type's wrapper.
     */
    private fun setMessageSeenOrDeliveredState(){
        val properMessageWrapper = getProperMessageWrapper()
        if (message.isNotMine(context)) return
        if (message.delivered) findViewById<LinearLayout>(R.id.messageCellWrapper).alpha = 1f
        else findViewById<LinearLayout>(R.id.messageCellWrapper).alpha = 0.6f
        if (message.seenByOthers){
            properMessageWrapper.setBackgroundColor(ContextCompat.getColor(activity, R.color.seenMessage))
        }
    }

    /**
     * Shows a play prompt when the media will be served locally and a download-and-play prompt
     * otherwise. It is called again after each playback request to replace any progress text.
     */
    internal fun setDownloadVideoProposalLabel(){
        if (mediaService.messageMediaWillBeServedLocallyWithoutDownload(message.id)) {
            findViewById<CMTextView>(R.id.messageCellVideoMessageVideoActionProposalLabel).text = activity.getString(R.string.click_to_play)
        }
        else findViewById<CMTextView>(R.id.messageCellVideoMessageVideoActionProposalLabel).text = activity.getString(R.string.click_to_download_and_play)
    }

    /**
     * On Wi-Fi, or with DownloadVideosOverCellularSetting on, the video is fetched and opened
     * right away. On cellular with that setting off and the warning setting on, only the warning
     * appears; the answer is persisted into DownloadVideosOverCellularSetting, and a later tap
     * reads it.
     */
    private fun downloadVideoAndShowIt(){
        val downloadVideosUnconditionally = DownloadVideosOverCellularSetting().get(activity)
        val actualDownloadAction = {
            val messageMediaWillBeServedLocallyWithoutDownload = mediaService.messageMediaWillBeServedLocallyWithoutDownload(message.id)
            val downloadingLabelTemplate = activity.getString(R.string.downloading)
            mediaService.getVideoForMessage(message.id,
                whenDone = {
                    onUi { setDownloadVideoProposalLabel() }
                    openVideoInDefaultVideoPlayer(it)
                },
                onProgress = {
                    if (!messageMediaWillBeServedLocallyWithoutDownload) {
                        // Whether the media is local is sampled before the request, so this text
                        // appears only during real downloads. Progress is a fraction, so 0.42
                        // shows as 42% after the downloading string.
                        onUi { findViewById<CMTextView>(R.id.messageCellVideoMessageVideoActionProposalLabel).text = "$downloadingLabelTemplate ${(it * 100).toInt()}%" }
                    }
                })
        }
        // This is true only on cellular, with the warning enabled and unconditional cellular
        // downloads off.
        val showCellularWarning = ShouldShowVideoMessageDownloadDataChargesWarningSetting().get(activity) && activity.isCellularNetwork() && !downloadVideosUnconditionally
        if (showCellularWarning){
            activity.showWarningDialog(
                messageResId = R.string.warning_video_message_download,
                settingClass = ShouldShowVideoMessageDownloadDataChargesWarningSetting::class.java,
                onPositiveFeedback = { DownloadVideosOverCellularSetting(true).persist(activity) },
                onNegativeFeedback = { DownloadVideosOverCellularSetting(false).persist(activity) }
            )
        }
        // While the data charges warning is shown, the download waits for the next request
        if (!downloadVideosUnconditionally && activity.isCellularNetwork() && showCellularWarning) {
            if (!showCellularWarning) Toast.makeText(activity, R.string.opted_now_download_video_over_cellular, Toast.LENGTH_LONG).show()
            return
        }
        if (downloadVideosUnconditionally || activity.isWifiNetwork())
            actualDownloadAction()
    }

    /**
     * Shows "<cached interlocutor name> <joined or left text>" in a full-width strip and hides the
     * normal bubble wrapper.
     */
    private fun showAsJoinOrLeave(){
        val verb =  if (message.type == MessageType.CONVERSATION_LEAVE) resources.getString(R.string.left_conversation) else resources.getString(R.string.joined_conversation)
        val messageTextContent = "${conversationService.getInterlocutorNameFromCache(message.interlocutorId)} $verb"
        findViewById<CMTextView>(R.id.messageCellJoinedOrLeftUserNameLabel).text = messageTextContent
        findViewById<LinearLayout>(R.id.messageCellWrapper).hide()
        findViewById<FrameLayout>(R.id.messageCellJoinedOrLeftUserWrapper).show()
        findViewById<LinearLayout>(R.id.messageCellOuterWrapper).apply { layoutParams = layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT } }
    }

    private fun openImageInGallery() {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.setDataAndType(getUri(), "image/*")
        context.startActivity(intent)
    }

    /**
     * FileProvider.getUriForFile throws IllegalArgumentException for a file outside the provider's
     * configured paths; in that case a toast is shown and nothing is launched.
     */
    internal fun openVideoInDefaultVideoPlayer(file: File) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            intent.setDataAndType(FileProvider.getUriForFile(context,
                FILE_PROVIDER, file), "video/mp4")
        }
        catch (e: IllegalArgumentException){
            Toast.makeText(activity, context.getString(R.string.failed_to_open_video_message), Toast.LENGTH_LONG).show()
            return
        }
        context.startActivity(intent)
    }

    /**
     * Empty content means the image is the one mediaService keeps for this id, and !! makes a
     * missing file throw. Otherwise the content is treated as a file path.
     */
    private fun getUri(): Uri {
        if (message.content == stringEmpty())
            return FileProvider.getUriForFile(context, FILE_PROVIDER, mediaService.getImageFileForMessage((message.id))!!)
        return FileProvider.getUriForFile(context, FILE_PROVIDER, File(message.content))
    }

    /**
     * Alpha comes from the constructor's delivered flag, and isNotMe messages get a fixed opaque
     * gray bubble.
     */
    private fun setProperBackground() {
        findViewById<LinearLayout>(R.id.messageCellWrapper).alpha = if (delivered) 1f else 0.6f
        if (message.isNotMe(context)) findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper).setBackgroundColor(Color.parseColor("#FF777777"))
    }

    /**
     * Acts only on others' messages. With animate false it just hides or shows the bar. With
     * animate true, a seen message fades the bar over 600 ms while sliding the bubble left by the
     * bar's width; an unseen one only fades the bar.
     */
    private fun setMessageSeenBar(animate: Boolean = true){
        if (message.isNotMine(activity) && message.seenByMe) {
            if (!animate) {
                findViewById<FrameLayout>(R.id.messageCellMessageSeenBar).hide()
                return
            }
            findViewById<FrameLayout>(R.id.messageCellMessageSeenBar).fade(inOrOut = true, duration = 600L)
            // Negates the bar's current width through a string, so a width of 24 px gives -24. A
            // bar that has not been laid out yet has width 0, so no slide happens.
            val newLeftMargin = "-${findViewById<FrameLayout>(R.id.messageCellMessageSeenBar).width}".toInt()
            val animation: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    val params = findViewById<LinearLayout>(R.id.messageCellWrapper).layoutParams as LinearLayout.LayoutParams
                    // interpolatedTime runs from 0 to 1, so with -24 the margin moves through 0,
                    // -12 and -24.
                    params.leftMargin = (newLeftMargin * interpolatedTime).toInt()
                    findViewById<LinearLayout>(R.id.messageCellWrapper).layoutParams = params
                }
            }
            animation.duration = 600L
            findViewById<LinearLayout>(R.id.messageCellWrapper).startAnimation(animation)
        }
        else if (message.isNotMine(activity) && !message.seenByMe) {
            if (!animate) {
                findViewById<FrameLayout>(R.id.messageCellMessageSeenBar).show()
                return
            }
            findViewById<FrameLayout>(R.id.messageCellMessageSeenBar).fade(duration = 600L)
        }
    }

    /**
     * TEXT and VIDEO map to their own wrappers; every other type, join/leave included, gets the
     * image wrapper.
     */
    private fun getProperMessageWrapper(): View {
        return if (message.type == MessageType.TEXT) findViewById<LinearLayout>(R.id.messageCellTextMessageWrapper)
        else if (message.type == MessageType.VIDEO) findViewById<FrameLayout>(R.id.messageCellVideoMessageWrapper)
        else findViewById<FrameLayout>(R.id.messageCellImageMessageWrapper)
    }

    /**
     * Animates the background from its current color to seenMessage over 500 ms using
     * ArgbEvaluator. The cast requires the background to be a ColorDrawable at that moment.
     */
    internal fun setMessageAsSeenByInterlocutor(){
        val properMessageWrapper = getProperMessageWrapper()
        val finalColor = ContextCompat.getColor(activity, R.color.seenMessage)
        val initialColor = (properMessageWrapper.background as ColorDrawable).color
        ValueAnimator.ofObject(ArgbEvaluator(), initialColor, finalColor).apply {
            duration = 500
            addUpdateListener { animator -> properMessageWrapper.setBackgroundColor(animator.animatedValue as Int) }
            start()
        }
    }

    /**
     * This only runs a fade on the bubble wrapper; message.delivered is not changed.
     */
    fun markAsDelivered() {
        findViewById<LinearLayout>(R.id.messageCellWrapper).fade()
    }

    /**
     * When the id matches, this marks the message as seen locally and animates the seen bar.
     */
    override fun onMessagesSeenByMe(seenMessages: List<Message>) {
        CoroutineScope(Main).launch {
            // Matched by id: the seen messages may be other instances than this cell's.
            if (seenMessages.any { it.id == message.id }) {
                message.seenByMe = true
                onUi { setMessageSeenBar() }
            }
        }
    }

    /**
     * Subscribing only while attached means events reach cells that are on screen, and detaching
     * unsubscribes, so removed cells stop reacting.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        GlobalEventDispatcher.subscribe(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        GlobalEventDispatcher.unsubscribe(this)
    }

    /**
     * Ignores other ids. For a match it adopts the new instance, refreshes the text, re-runs the
     * link preview and shows the edited icon.
     */
    override fun onMessageUpdated(message: Message) {
        if (this.message.id != message.id) return
        this.message = message
        findViewById<CMTextView>(R.id.messageCellMessageTextContent).text = message.content
        showLinkPreviewIfAny()
        findViewById<ImageView>(R.id.messageCellWasEditedIcon).show()
    }

    override fun onMessageDeleted(message: Message) {
        if (this.message.id != message.id) return
        setDeleted()
    }

    /**
     * Recolors only the user's own messages whose ids are in the list; the interlocutor and
     * conversation ids are not consulted.
     */
    override fun onMessagesSeenByInterlocutor(seenMessageIds: List<UUID>, interlocutorId: UUID, conversationId: UUID) {
        CoroutineScope(Main).launch {
            if (seenMessageIds.contains(message.id) && message.isMine(activity)){
                onUi { setMessageAsSeenByInterlocutor() }
            }
        }
    }

    /**
     * The owner assigns this; it runs after the link preview's fade and does nothing by default.
     */
    var onPreviewLinkFinishedRendering: () -> Unit = {}

}
