/*
 * Runs the chat dialog's media tray, where the user picks thumbnails from a grid and sends each
 * picked image or video as a message. TrayController drives opening and closing. On open, a
 * ThumbnailsAdapter is built with cells a quarter of the tray's width; before close, the adapter
 * is detached; after close, the selection is emptied. Grid clicks toggle a cell's tag in
 * selectedItemsPaths, keyed by grid position, and every change refreshes the send button. The
 * controller subscribes to global events on construction and stays subscribed until dispose is
 * called.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView

import dmax.dialog.SpotsDialog

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.showAsToast
import info.garmerix.cathmessenger.showOneButtonMessageBox
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.customcontrols.CMButton
import info.garmerix.cathmessenger.customcontrols.GalleryItemCell
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.event.IGlobalEvents
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.BusinessExceptionCode
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IMessageService

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaSectionController constructor(private val chatDialog: ChatDialog) : TrayController(chatDialog.activity), AdapterView.OnItemClickListener, IGlobalEvents {
    override val tray: FrameLayout = chatDialog.view.findViewById(R.id.chatDialogMediaSelectionArea)
    override val trayHeight: Float = MEDIA_DIALOG_HEIGHT

    @Inject
    lateinit var messageService: IMessageService

    /**
     * Keyed by grid position and holding the clicked cell's tag. Picking positions 3 and 5 gives
     * two entries, so sendMessages launches two coroutines. onTrayClosed replaces the whole map
     * rather than clearing it.
     */
    private var selectedItemsPaths: MutableMap<Int, ThumbnailTag> = mutableMapOf()

    init {
        // Injection must run before anything reads messageService, since reading a lateinit
        // property before it is set throws.
        GlobalState.servicesComponentGraph.inject(this)

        GlobalEventDispatcher.subscribe(this)

        chatDialog.view.findViewById<ImageView>(R.id.chatDialogMediaDialogLauncherButton).setOnClickListener {
            toggleTray()
        }

        chatDialog.view.findViewById<CMButton>(R.id.chatDialogMediaSelectionCancelButton).setOnClickListener {
            closeTray()
        }

        chatDialog.view.findViewById<GridView>(R.id.chatDialogMediaThumbnailsGrid).onItemClickListener = this

        chatDialog.view.findViewById<CMButton>(R.id.chatDialogMediaSelectionSendButton).setOnClickListener {
            sendMessages()
        }

        // The map is still empty here, so the send button starts disabled and shows the prompt
        // text.
        updateSendButtonState()
    }

    private val chatDialogContext: Activity; get() = chatDialog.activity

    /**
     * Does nothing when nothing is selected. One coroutine is launched per selected item, and all
     * of them share a single progress dialog, which stays until every item has finished or one fails.
     */
    private fun sendMessages() {
        if (selectedItemsPaths.isEmpty()) {
            return
        }

        val dialog = SpotsDialog(chatDialogContext, chatDialogContext.getString(R.string.sending_messages))
        dialog.setCancelable(false)
        dialog.show()
        // Each success callback decrements this counter. With three items it goes 2, 1, 0, and
        // only the callback that reaches 0 dismisses the dialog and closes the tray.
        var itemsInProgress = selectedItemsPaths.size

        for(item in selectedItemsPaths) {
            val message = if(item.value.isVideo) {
                Message.asVideoType(
                        chatDialog.conversationId,
                        chatDialogContext.getCredentials().userId,
                        item.value.path.path!!
                )
            } else {
                Message.asImageType(
                        chatDialog.conversationId,
                        chatDialogContext.getCredentials().userId,
                        item.value.path.path!!
                )
            }

            // For videos the dialog first shows the transcoding text; later progress callbacks
            // overwrite it with a percentage.
            if(item.value.isVideo) {
                dialog.setMessage(chatDialogContext.getString(R.string.transcoding_video_file))
            }

            CoroutineScope(Dispatchers.Main).launch {
                messageService.persistAndSend(message, false, object : IAsyncResponse<Unit, BackendError> {
                    override fun onSuccess(response: Unit) {
                        GlobalEventDispatcher.dispatch { it.onMediaMessageSent(message) }

                        // The last item to finish dismisses the shared dialog and closes the
                        // tray, which also clears the selection.
                        if (--itemsInProgress > 0) return
                        dialog.dismiss()
                        closeTray()
                    }

                    override fun onError(error: BackendError) {
                        // An error dismisses the shared dialog straight away, even while other
                        // items are still sending, and this path does not close the tray.
                        --itemsInProgress
                        dialog.dismiss()

                        // Only the codec and duration business codes produce a message box; other
                        // business codes show nothing. Errors that are not business exceptions
                        // become a toast.
                        if(error.originalException is BusinessException) {
                            when(error.originalException.code) {
                                BusinessExceptionCode.VIDEO_CODEC_NOT_SUPPORTED -> {
                                    chatDialogContext.runOnUiThread {
                                        chatDialogContext.showOneButtonMessageBox(R.string.video_codec_not_supported)
                                    }
                                }

                                BusinessExceptionCode.VIDEO_DURATION_TOO_LONG -> {
                                    chatDialogContext.runOnUiThread {
                                        chatDialogContext.showOneButtonMessageBox(R.string.video_duration_not_allowed)
                                    }
                                }

                                else -> {}
                            }
                        } else {
                            error.showAsToast(chatDialogContext)
                        }
                    }

                    override fun onProgress1(percentage: Double) {
                        // Transcoding progress
                        val percentageLocal = (percentage * 100).toInt()

                        chatDialogContext.runOnUiThread {
                            dialog.setMessage("${chatDialogContext.getString(R.string.transcoding_video_file)} $percentageLocal%")
                        }
                    }

                    override fun onProgress2(percentage: Double) {
                        // Sending progress
                        val percentageLocal = (percentage * 100).toInt()

                        chatDialogContext.runOnUiThread {
                            dialog.setMessage("${chatDialogContext.getString(R.string.sending)} $percentageLocal%")
                        }
                    }
                })
            }
        }
    }

    /**
     * The button is enabled only while at least one item is selected. Its label switches between
     * the send text and the prompt to select an item.
     */
    private fun updateSendButtonState() {
        val enable = selectedItemsPaths.isNotEmpty()

        chatDialog.view.findViewById<CMButton>(R.id.chatDialogMediaSelectionSendButton).isEnabled = enable

        if(enable) {
            chatDialog.view.findViewById<CMButton>(R.id.chatDialogMediaSelectionSendButton).text = chatDialogContext.getString(R.string.send)
        } else {
            chatDialog.view.findViewById<CMButton>(R.id.chatDialogMediaSelectionSendButton).text = chatDialogContext.getString(R.string.selected_at_least_one_item)
        }
    }

    // region TrayController overrides
    override fun onTrayOpened() {
        // For example, a tray 1080 pixels wide gives 270-pixel cells. Integer division drops any
        // remainder.
        val size = (chatDialog.view.findViewById<FrameLayout>(R.id.chatDialogMediaSelectionArea).width / 4)

        chatDialog.view.findViewById<GridView>(R.id.chatDialogMediaThumbnailsGrid).adapter = ThumbnailsAdapter(
                chatDialogContext,
                size
        ) { selectedItemsPaths[it] }
    }

    override fun onTrayClosed() {
        // A new empty map discards every selection, and refreshing the button then disables it.
        selectedItemsPaths = mutableMapOf()
        updateSendButtonState()
    }

    override fun beforeTrayClosed() {
        // The grid loses its adapter before the tray closes; onTrayOpened builds a fresh one next
        // time.
        chatDialog.view.findViewById<GridView>(R.id.chatDialogMediaThumbnailsGrid).adapter = null
    }
    // endregion

    override fun onItemClick(parent: AdapterView<*>?, selectedImageView: View, index: Int, id: Long) {
        // Grid cells are cast to GalleryItemCell. A cell without metadata is ignored, and the
        // button state is left untouched.
        val cell = selectedImageView as GalleryItemCell
        val selectedImageTag = cell.metadata ?: return

        // The tag's isSelected flag, the cell's look and the map entry for this index are changed
        // together. The containsKey checks keep a repeated click from adding or removing twice.
        if(selectedImageTag.isSelected) {
            // Unselect
            selectedImageTag.isSelected = false
            cell.setAsSelected(false)

            if(selectedItemsPaths.containsKey(index)) {
                selectedItemsPaths.remove(index)
            }
        } else {
            // Select
            cell.setAsSelected(true)
            selectedImageTag.isSelected = true

            if(selectedItemsPaths.containsKey(index).not()) {
                selectedItemsPaths[index] = selectedImageTag
            }
        }

        updateSendButtonState()
    }

    override fun onBackButtonRequested(): Boolean {
        // The back press is consumed only while the tray is open; otherwise false lets the caller
        // handle it.
        return if (isOpened) {
            closeTray()
            true
        } else false
    }

    fun dispose() {
        // Undoes the subscribe call made in init.
        GlobalEventDispatcher.unsubscribe(this)
    }
}

/**
 * Passed to TrayController as trayHeight.
 */
private const val MEDIA_DIALOG_HEIGHT = 420f
