/*
 * Sends an image or video that another app shared as a chat message, either to a preset
 * conversation or to one the user picks from an embedded conversation list. The caller must set
 * sharingData and messageType before onActivityCreated runs, and may set directShareConversationId
 * to skip the list. proceedWithSending copies the stream into a temporary file and builds a
 * message whose content is that file's path. It hands the message to messageService on the main
 * dispatcher and turns the service's two progress callbacks into progress-dialog text. On success
 * it dispatches a global media-sent event and calls onSuccessfullySent; on error it shows a
 * message box or a toast.
 */
package info.garmerix.cathmessenger.fragments.dialogs

import android.os.Bundle
import android.widget.FrameLayout
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.fragments.ConversationListFragment
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.extension
import info.garmerix.cathmessenger.isEmpty
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.persistIntoFile
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.BusinessExceptionCode
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.showAsToast
import info.garmerix.cathmessenger.showOneButtonMessageBox
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.suppressAnyException
import info.garmerix.cathmessenger.uuidEmpty
import java.io.File
import java.io.InputStream
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@BindsToLayout(R.layout.fragment_external_share_conversation_selector)
class ExternalShareConversationSelectorDialog : DialogFragment() {
  override val fragmentName: String = "ExternalShareConversationSelectorDialog"

  @Inject
  lateinit var messageService: IMessageService
  /**
   * Set by proceedWithSending to the conversation the message is addressed to.
   */
  var selectedConversationId: UUID? = null

  var sharingData: InputStream? = null
  var messageType: MessageType? = null
  /**
   * While this holds the empty UUID, the user must pick a conversation from the list; any other
   * value sends straight to that conversation.
   */
  var directShareConversationId = uuidEmpty()
  /**
   * Called only from the success callback, after the temporary file is deleted; the error path
   * never calls it.
   */
  var onSuccessfullySent: () -> Unit = { }

  lateinit var conversationListFragment: ConversationListFragment

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Injection happens before the guards below, so messageService is ready by the time either
    // branch can start a send.
    GlobalState.servicesComponentGraph.inject(this)

    if (sharingData == null)
      throw ShitHappensException("Sharing data stream is required to be set before using this fragment!")

    if (messageType == null)
      throw ShitHappensException("Setting messageType is required to be set before using this fragment!")

    // The list fragment is looked up and wired only in the pick-a-conversation case; in the direct
    // case conversationListFragment stays uninitialised and must not be read.
    if (directShareConversationId.isEmpty) {
      conversationListFragment = getFragment<ConversationListFragment>(R.id.externalShareConversationSelectorConversationListFragment)!!
      conversationListFragment.onConversationSelected = { proceedWithSending(it) }
    } else {
      // The lambda passed to fade starts the send with the preset conversation id.
      view.findViewById<FrameLayout>(R.id.externalShareConversationSelectorWrapper).fade(false, 5) { proceedWithSending(directShareConversationId) }
    }
  }

  private fun proceedWithSending(conversationId: UUID) {
    selectedConversationId = conversationId
    showProgressDialog(R.string.sending_messages)

    // Only IMAGE and VIDEO are accepted; any other type throws. The content starts as an empty
    // string and is replaced below by the temp file path.
    val message: Message = when (messageType) {
      MessageType.IMAGE -> Message.asImageType(conversationId, activity.getCredentials().userId, stringEmpty())
      MessageType.VIDEO -> Message.asVideoType(conversationId, activity.getCredentials().userId, stringEmpty())
      else -> throw ShitHappensException("$messageType not supported here.")
    }

    // The message id goes into the temp file name so files from different sends stay apart, and
    // the suffix comes from message.extension.
    val file = File.createTempFile("file-from-inputstream-${message.id}", message.extension)
    sharingData?.persistIntoFile(file)

    message.content = file.path
    // Videos get the transcoding label before the send starts; onProgress1 then replaces it with a
    // percentage.
    if (message.type == MessageType.VIDEO) updateProgressDialogMessage(R.string.transcoding_video_file)
    CoroutineScope(Dispatchers.Main).launch {
      messageService.persistAndSend(message, true, object : IAsyncResponse<Unit, BackendError> {
        override fun onSuccess(response: Unit) {
          GlobalEventDispatcher.dispatch { it.onMediaMessageSent(message) }
          dismissProgressDialog()
          file.delete()
          onSuccessfullySent()
        }

        override fun onError(error: BackendError) {
          dismissProgressDialog()
          // Only the two video BusinessException codes produce a message box; other business codes
          // show nothing. Non-business errors are shown as a toast.
          if (error.originalException is BusinessException) {
            val code = error.originalException.code
            when (code) {
              BusinessExceptionCode.VIDEO_CODEC_NOT_SUPPORTED -> onUI { activity.showOneButtonMessageBox(R.string.video_codec_not_supported) }
              BusinessExceptionCode.VIDEO_DURATION_TOO_LONG -> onUI { activity.showOneButtonMessageBox(R.string.video_duration_not_allowed) }
              else -> {}
            }
          } else error.showAsToast(activity)

          // The temp file is removed on both the success and error paths.
          file.delete()
        }

        override fun onProgress1(percentage: Double) {
          // The percentage arrives as a fraction: 0.427 becomes 42.7, truncated by toInt to "42%".
          onUI { updateProgressDialogMessage(getString(R.string.transcoding_video_file) + " " + (percentage * 100).toInt() + "%") }
        }

        override fun onProgress2(percentage: Double) {
          onUI { updateProgressDialogMessage(getString(R.string.sending) + " " + (percentage * 100).toInt() + "%") }
        }
      })
    }
  }

  override fun onDestroyView() {
    // The shared stream is closed when the view goes away, and any exception from close is
    // swallowed so super.onDestroyView still runs.
    suppressAnyException { sharingData?.close() }

    super.onDestroyView()
  }
}
