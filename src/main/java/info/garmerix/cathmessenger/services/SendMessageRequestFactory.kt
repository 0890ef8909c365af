/*
 * Turns a Message into a backend send request chosen by its type, encrypting content with AES
 * under the conversation key, and hands the request to the callbacks. Text content is encrypted as
 * is. Image and video files are re-encoded, then their bytes are encrypted, and a video also gets
 * an encrypted thumbnail. Join and leave messages carry only identifiers and a type. Video goes
 * through the media service's asynchronous conversion, while the other types call onSuccess before
 * getAsync returns.
 */
package info.garmerix.cathmessenger.services

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.backend.request.SendMediaMessageTypeRequest
import info.garmerix.cathmessenger.backend.request.SendTextTypeMessageRequest
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.inject.Inject

class SendMessageRequestFactory(
    private val conversationEncryptionKey: String,
    private val message: Message
) {
    @Inject
    lateinit var mediaService: IMediaService

    /**
     * Injection runs at construction, so the services graph in GlobalState must be ready first;
     * mediaService is lateinit and would throw if read before this.
     */
    init {
        GlobalState.servicesComponentGraph.inject(this)
    }

    /**
     * Dispatches on message.type. The callbacks use in-projected types, so handlers written for a
     * supertype of the request or error are accepted.
     */
    @Throws(IOException::class)
    fun getAsync(callbacks: IAsyncResponse<in IRequest<Unit>, in Exception>) {
        when (message.type) {
            MessageType.TEXT -> getTextTypeMessageRequest(callbacks)
            MessageType.IMAGE -> getImageTypeMessageRequest(callbacks)
            MessageType.VIDEO -> getVideoTypeMessageRequest(callbacks)
            MessageType.CONVERSATION_JOIN -> getJoinOrLeaveTypeMessageRequest(
                MessageType.CONVERSATION_JOIN,
                callbacks
            )
            MessageType.CONVERSATION_LEAVE -> getJoinOrLeaveTypeMessageRequest(
                MessageType.CONVERSATION_LEAVE,
                callbacks
            )
        }
    }

    /**
     * Converts the video file named by message.content, forwards progress, then encrypts the
     * converted file's bytes and a thumbnail taken from the original path, not from the converted
     * file.
     */
    @Throws(IOException::class)
    private fun getVideoTypeMessageRequest(callbacks: IAsyncResponse<in IRequest<Unit>, in BusinessException>) {
        mediaService.convertVideo(
            message.content,
            object : IAsyncResponse<File, BusinessException> {
                // Conversion progress is passed through as the same value.
                override fun onProgress1(percentage: Double) = callbacks.onProgress1(percentage)

                override fun onSuccess(response: File) {
                    val encryptedVideoBytes = AESCrypto(conversationEncryptionKey).encrypt(response.readBytes())
                    val thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
                        message.content,
                        MediaStore.Images.Thumbnails.MINI_KIND
                    )
                    val thumbnailByteArrayStream = ByteArrayOutputStream()
                    // If no thumbnail bitmap was produced, nothing is written, and the empty byte
                    // array from the stream is what gets encrypted as the thumbnail.
                    thumbnailBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailByteArrayStream)

                    val encryptedThumbnailBytes =
                        AESCrypto(conversationEncryptionKey).encrypt(thumbnailByteArrayStream.toByteArray())
                    val mediaRequest = SendMediaMessageTypeRequest()
                    mediaRequest.id = message.id
                    mediaRequest.conversationId = message.conversationId
                    mediaRequest.createdOn = message.createdOn
                    mediaRequest.bytes = encryptedVideoBytes
                    mediaRequest.type = MessageType.VIDEO
                    mediaRequest.encryptedVideoThumbnail = encryptedThumbnailBytes
                    callbacks.onSuccess(mediaRequest)
                    // The converted file is deleted only after callbacks.onSuccess returns; if
                    // that call throws, the file stays.
                    response.delete()
                }

                override fun onError(error: BusinessException) {
                    callbacks.onError(error)
                }
            })
    }

    /**
     * Asks the media service for a bitmap decoded with 1200 as both requested width and height,
     * compresses it to JPEG at quality 80, and encrypts the result. Any exception in this block
     * goes to onError, including one thrown by callbacks.onSuccess itself.
     */
    private fun getImageTypeMessageRequest(callbacks: IAsyncResponse<in IRequest<Unit>, in Exception>) {
        try {
            val sizeLimit = 1200
            val downsized = mediaService.decodeSampledBitmapFromFilePath(
                message.content,
                sizeLimit,
                sizeLimit
            )
            val byteArrayOutputStream = ByteArrayOutputStream()
            downsized.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)

            val encryptedImageBytes = AESCrypto(conversationEncryptionKey).encrypt(byteArrayOutputStream.toByteArray())
            // Recycled after its compressed bytes were copied out, so the bitmap must not be used
            // past this point.
            downsized.recycle()

            val mediaRequest = SendMediaMessageTypeRequest()
            mediaRequest.id = message.id
            mediaRequest.conversationId = message.conversationId
            mediaRequest.createdOn = message.createdOn
            mediaRequest.bytes = encryptedImageBytes
            mediaRequest.type = MessageType.IMAGE
            callbacks.onSuccess(mediaRequest)
        } catch (exception: Exception) {
            callbacks.onError(exception)
        }
    }

    /**
     * Join and leave requests carry no encrypted content, only identifiers, the creation time and
     * the given type.
     */
    private fun getJoinOrLeaveTypeMessageRequest(
        messageType: MessageType,
        callbacks: IAsyncResponse<in IRequest<Unit>, in Exception>
    ) {
        val request = SendTextTypeMessageRequest()
        request.id = message.id
        request.conversationId = message.conversationId
        request.createdOn = message.createdOn
        request.type = messageType
        callbacks.onSuccess(request)
    }

    /**
     * Unlike the other builders, this one does not assign a type to the request.
     */
    private fun getTextTypeMessageRequest(callbacks: IAsyncResponse<in IRequest<Unit>, in Exception>) {
        val request = SendTextTypeMessageRequest()
        request.id = message.id
        request.conversationId = message.conversationId
        request.encryptedMessage = getEncryptedMessageContent(message, conversationEncryptionKey)
        request.createdOn = message.createdOn
        callbacks.onSuccess(request)
    }

    /**
     * A new AESCrypto is created from the key for each call and encrypts the message's text
     * content.
     */
    private fun getEncryptedMessageContent(message: Message, encryptionKey: String): ByteArray =
        AESCrypto(encryptionKey).encrypt(message.content)

}
