/*
 * Fetches, decrypts, caches and prepares message media and profile pictures under the app's
 * private files directory. Each media getter first looks for a local copy: either a path stored in
 * the message content or a cache file named after the message id. Only if none is found does it
 * download the encrypted bytes into a temp file with RestClient, decrypt them with the
 * conversation's AES key, write them to the cache and pass the result to a callback. The bitmap
 * helpers downsample, resize and rotate images by EXIF orientation, and convertVideo checks the
 * duration before transcoding. The private path and name helpers tie the download, lookup and
 * delete paths to the same files.
 */
package info.garmerix.cathmessenger.services.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.persistIntoFile
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.backend.request.GetMessageMediaRequest
import info.garmerix.cathmessenger.backend.request.GetMessageVideoThumbnailRequest
import info.garmerix.cathmessenger.backend.request.GetProfilePictureRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.BusinessExceptionCode
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.localdata.IConversationProvider
import info.garmerix.cathmessenger.services.localdata.IMessageProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import net.ypresto.androidtranscoder.MediaTranscoder
import org.jcodec.api.FrameGrab
import org.jcodec.common.AndroidUtil

// 40 MiB
const val ACCEPTED_VIDEO_FILE_SIZE_WITHOUT_TRANSCODING = 41943040
/**
 * 120000 ms is two minutes; convertVideo rejects longer videos before transcoding.
 */
const val MAX_ACCEPTED_VIDEO_FILE_LENGTH_MILLIS = 120000

/**
 * The message provider supplies each message's type, content and conversation id, and the
 * conversation provider supplies the encryption key used to decrypt downloaded media.
 */
class MediaService(
  private val context: Context,
  private val conversationProvider: IConversationProvider,
  private val messageProvider: IMessageProvider
) : IMediaService {

  /**
   * Cached pictures are named "<userId>_<size>.jpg", so the prefix match removes every cached size
   * of this user's picture at once.
   */
  override fun clearProfilePictureCache(userId: UUID) {
    val folderDirectory =
      File(context.filesDir.canonicalPath + "/images/profile")
    if (!folderDirectory.exists()) {
      return
    }

    val files = folderDirectory.listFiles()
    files.forEach {
      if (it.name.startsWith(userId.toString())) {
        it.delete()
      }
    }
  }

  /**
   * Serves a cached file if one exists. Otherwise it downloads the picture, decodes it (falling
   * back to the bundled account bitmap if the data is not an image), shrinks it to fit size and
   * writes it to the cache path at quality 80. On a backend error only the temp file is removed
   * and whenDone is never called.
   */
  override fun getProfilePicture(
    userId: UUID,
    size: Int,
    whenDone: (absolutePath: String) -> Unit
  ) {
    val profileImage = getProfilePictureIfExists(userId, size)
    if (profileImage.exists()) {
      whenDone(profileImage.canonicalPath)
      return
    }

    val folderDirectoryAbsolutePath = context.filesDir.canonicalPath + "/images/profile"
    val folderDirectory = File(folderDirectoryAbsolutePath)
    if (!folderDirectory.exists()) {
      folderDirectory.mkdirs()
    }

    // The download goes to a temp file first, so the cache path is written only after a successful
    // decode and resize.
    val tmpFile = File.createTempFile(profileImage.name, ".tmp")

    val request = GetProfilePictureRequest(userId, tmpFile)
    val client = RestClient(context, request)

    val handler = object : IAsyncResponse<Unit, BackendError> {
      override fun onSuccess(response: Unit) {
        var bitmap = BitmapFactory.decodeFile(tmpFile.path)
        var compressionFormat = Bitmap.CompressFormat.JPEG
        if (bitmap == null) {
          bitmap = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.ic_account_bitmap
          )
          compressionFormat = Bitmap.CompressFormat.PNG
        }

        // Rotation 0 means no rotation. For example, a 400x300 download with size 128 becomes
        // 128x96, since its width is checked first.
        bitmap = resizeBitmapIfLargerThan(bitmap, 0, size, size)

        bitmap.persistIntoFile(
          profileImage,
          compressionFormat,
          80
        )

        tmpFile.delete()

        whenDone(profileImage.canonicalPath)
      }

      override fun onError(error: BackendError) {
        tmpFile.delete()
      }
    }

    client.getResponseAsync(handler)
  }

  /**
   * Only builds the cache path and does not check it. Callers must test exists(), because a File
   * is always returned. For example, size 256 gives "<filesDir>/images/profile/<userId>_256.jpg".
   */
  @Throws(IOException::class)
  override fun getProfilePictureIfExists(userId: UUID, size: Int) =
    File(
      "${File(
        context.filesDir.canonicalPath + "/images/profile"
      ).canonicalPath}/${userId}_${size}.jpg"
    )

  /**
   * Mirrors the local lookups of the getters: an existing file at the path in content counts for
   * any type, while the decrypted cache file is checked only for videos and images. Thumbnails are
   * not considered.
   */
  override fun messageMediaWillBeServedLocallyWithoutDownload(messageId: UUID): Boolean {
    val message = messageProvider.get(messageId)
    if (File(message.content).exists()) {
      return true
    }

    if (message.type == MessageType.VIDEO) {
      // If existing
      val file = File(resolveVideoMessagesDirPath() + "/" + resolveVideoMessageFileName(messageId))
      if (file.exists()) {
        return true
      }
    } else if (message.type == MessageType.IMAGE) {
      if (resolveMessageImageFile(message.id).exists()) {
        return true
      }
    }

    return false
  }

  /**
   * The conversation is looked up before the cache check, so a missing conversation throws
   * BusinessException even when the thumbnail is already cached. Unlike the other downloaders, a
   * backend error reports whenDone(null). decodeFile can also yield null if the decrypted data is
   * not an image.
   */
  override fun getThumbnailForVideoMessage(
    messageId: UUID,
    whenDone: (thumbnailBitmap: Bitmap?) -> Unit
  ) {
    val conversation = getConversationForMessageOrThrow(messageId)

    // If existing
    val file = resolveMessageVideoThumbnailFile(messageId)
    if (file.exists()) {
      val bitmap = BitmapFactory.decodeFile(file.path)
      whenDone(bitmap)
      return
    }

    val tmpFile = File.createTempFile(messageId.toString() + "_thumbnail", ".encrypted")

    val request = GetMessageVideoThumbnailRequest(messageId, tmpFile)
    val client = RestClient(context, request)

    val handler = object : IAsyncResponse<Unit, BackendError> {
      override fun onSuccess(response: Unit) {
        val decrypted = decryptMediaFileAndPersistDecrypted(
          FileInputStream(tmpFile),
          conversation.encryptionKey,
          resolveVideoThumbnailsMessagesDirPath(),
          resolveVideoThumbnailMessageFileName(messageId)
        )

        tmpFile.delete()

        val bitmap = BitmapFactory.decodeFile(decrypted.canonicalPath)
        whenDone(bitmap)
      }

      override fun onError(error: BackendError) {
        tmpFile.delete()
        whenDone(null)
      }
    }

    client.getResponseAsync(handler)
  }

  /**
   * Takes a local video path. It tries the platform MINI_KIND thumbnail first and falls back to
   * JCodec grabbing frame number 1 when the platform returns null.
   */
  override fun getVideoThumbnail(path: String): Bitmap {
    val bitmap: Bitmap? = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
    if (bitmap != null) {
      return bitmap
    }

    return AndroidUtil.toBitmap(FrameGrab.getFrameFromFile(File(path), 1))
  }

  /**
   * The checks run in order: message type, then the path in content, then the decrypted cache,
   * then a download. The conversation, and so its key, is fetched only when a download is needed.
   * If the download fails, only the temp file is removed and whenDone is not called.
   */
  override fun getVideoForMessage(
    messageId: UUID,
    whenDone: (file: File) -> Unit,
    onProgress: (progress: Double) -> Unit
  ) {
    val message = messageProvider.get(messageId)

    if (message.type != MessageType.VIDEO) {
      throw BusinessException("Requested to get a video file for a message of type ${message.type}.")
    }

    // If the content holds a local file path, don't download
    if (message.content.isNotEmpty()) {
      val file = File(message.content)
      if (file.exists()) {
        whenDone(file)
        return
      }
    }

    // If the file exists, return it
    val messageVideoFile =
      File(resolveVideoMessagesDirPath() + "/" + resolveVideoMessageFileName(messageId))
    if (messageVideoFile.exists()) {
      whenDone(messageVideoFile)
      return
    }

    val conversation = getConversationForMessageOrThrow(messageId)

    val tmpFile = File.createTempFile(messageId.toString(), ".encrypted")

    val request = GetMessageMediaRequest(messageId, tmpFile)
    val client = RestClient(context, request)

    val handler = object : IAsyncResponse<Unit, BackendError> {
      override fun onSuccess(response: Unit) {
        val decrypted = decryptMediaFileAndPersistDecrypted(
          FileInputStream(tmpFile),
          conversation.encryptionKey,
          resolveVideoMessagesDirPath(),
          resolveVideoMessageFileName(messageId)
        )

        tmpFile.delete()

        whenDone(decrypted)
      }

      // Forwards the RestClient download percentage unchanged.
      override fun onProgress1(percentage: Double) {
        onProgress.invoke(percentage)
      }

      override fun onError(error: BackendError) {
        tmpFile.delete()
      }
    }

    client.getResponseAsync(handler)
  }

  /**
   * Removes only the decrypted cache file; a file referenced by the content path and any video
   * thumbnail stay on disk.
   */
  override fun deleteMessageMedia(messageId: UUID) {
    val message = messageProvider.get(messageId)

    if (message.type == MessageType.IMAGE) {
      val file =
        File(resolveImageMessagesDirPath() + "/" + resolveImageMessageFileName(message.id))
      if (file.exists()) {
        file.delete()
        return
      }
    } else if (message.type == MessageType.VIDEO) {
      val file =
        File(resolveVideoMessagesDirPath() + "/" + resolveVideoMessageFileName(message.id))
      if (file.exists()) {
        file.delete()
        return
      }
    }
  }

  /**
   * A non-empty content path is decoded at most at about 1024x1024 with EXIF rotation applied.
   * Otherwise the cached decrypted file is decoded, and if that fails the image is downloaded,
   * decrypted and cached before whenDone. The conversation is looked up first, so a missing
   * conversation throws even for local images.
   */
  override fun getImageForMessage(
    messageId: UUID,
    scaleFactor: Int,
    whenDone: (bitmap: Bitmap) -> Unit
  ) {
    val message = messageProvider.get(messageId)

    if (message.type != MessageType.IMAGE) {
      throw BusinessException("Requested to get an image file for a message of type ${message.type}.")
    }

    val conversation = getConversationForMessageOrThrow(messageId)

    val imageFile = resolveMessageImageFile(message.id)

    try {
      // A non-empty content is a local file path that is served directly.
      if (message.content != stringEmpty()) {
        return whenDone(
          decodeSampledBitmapFromFilePath(
            message.content,
            1024,
            1024
          )
        )
      }

      // When the cache file is missing, decodeFile returns null. Assigning that to the non-null
      // Bitmap type throws IllegalStateException or NullPointerException, depending on the Kotlin
      // version, and the catch below treats this as "not cached".
      var bitmap: Bitmap = BitmapFactory.decodeFile(imageFile.canonicalPath)
      whenDone(bitmap)
    } catch (e: Exception) {
      // Only the three "not cached" exceptions lead to a download; any other exception reaches the
      // caller.
      if (e !is IllegalStateException && e !is FileNotFoundException && e !is NullPointerException) {
        throw e
      }

      // Retrieve the image over the network and save it
      // into a file first
      val tmpFile = File.createTempFile(messageId.toString(), ".encrypted")

      val request = GetMessageMediaRequest(messageId, tmpFile)
      val client = RestClient(context, request)

      val handler = object : IAsyncResponse<Unit, BackendError> {
        override fun onSuccess(response: Unit) {
          val decrypted = decryptMediaFileAndPersistDecrypted(
            FileInputStream(tmpFile),
            conversation.encryptionKey,
            resolveImageMessagesDirPath(),
            resolveImageMessageFileName(messageId)
          )

          tmpFile.delete()

          var bitmap: Bitmap = BitmapFactory.decodeFile(decrypted.canonicalPath)
          whenDone(bitmap)
        }

        override fun onError(error: BackendError) {
          tmpFile.delete()
        }
      }

      client.getResponseAsync(handler)
    }
  }

  /**
   * Lists messages through the provider, so it must run while the conversation's messages are
   * still stored. Deleting a file that does not exist just returns false, and thumbnails are left
   * in place.
   */
  override fun deleteConversationMedia(conversationId: UUID) {
    val messages = messageProvider.getAll(conversationId)

    val videoMessages = messages.filter { it.type == MessageType.VIDEO }
    val imageMessages = messages.filter { it.type == MessageType.IMAGE }

    imageMessages.forEach {
      val file = File(resolveImageMessagesDirPath() + "/" + resolveImageMessageFileName(it.id))
      file.delete()
    }

    videoMessages.forEach {
      val file = File(resolveVideoMessagesDirPath() + "/" + resolveVideoMessageFileName(it.id))
      file.delete()
    }
  }

  override fun getImageFileForMessage(messageId: UUID): File {
    return resolveMessageImageFile(messageId)
  }

  /**
   * Decodes in two passes: the first reads only the bounds, the second decodes at the power-of-two
   * sample size from calculateInSampleSize. The result is then rotated per EXIF.
   */
  override fun decodeSampledBitmapFromFilePath(
    pathToFile: String,
    reqWidth: Int,
    reqHeight: Int
  ): Bitmap {
    val exif = ExifInterface(pathToFile)
    val orientation = exif.getAttributeInt(
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL
    )

    val matrix = Matrix()
    // Flip and transpose orientations map to 0 degrees in exifToDegrees, so the matrix only
    // rotates for the 90, 180 and 270 cases.
    if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
      matrix.preRotate(exifToDegrees(orientation))
    }

    // First decode with inJustDecodeBounds=true to check dimensions
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }

    BitmapFactory.decodeFile(pathToFile, options)

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false

    // An undecodable file yields the bundled placeholder drawable, which is returned without
    // rotation.
    var bitmap = BitmapFactory.decodeFile(
      pathToFile,
      options
    ) ?: // Resource not available
    return BitmapFactory.decodeResource(context.resources, R.drawable.ic_image_not_available_bitmap)

    // ORIENTATION_NORMAL needs no transform, so the copy through createBitmap is skipped.
    if (orientation != ExifInterface.ORIENTATION_UNDEFINED && orientation != ExifInterface.ORIENTATION_NORMAL) {
      bitmap = Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true
      )
    }

    return bitmap
  }

  /**
   * rotation is an EXIF orientation code, not degrees; 0 (undefined) and 1 (normal) skip rotation.
   * Width is checked first and height is scaled by the same ratio; height is fitted only when the
   * width already fits. For example, 300x1000 with 500x500 becomes 150x500. When no resize
   * happens, the original is returned without any rotation.
   */
  override fun resizeBitmapIfLargerThan(
    originalBitmap: Bitmap,
    rotation: Int,
    reqWidth: Int,
    reqHeight: Int
  ): Bitmap {
    val matrix = Matrix()
    if (rotation != 0) {
      matrix.preRotate(exifToDegrees(rotation))
    }

    val width = originalBitmap.width
    val height = originalBitmap.height

    var didResize = false
    var newWidth = reqWidth
    var newHeight = reqHeight

    if (originalBitmap.width > reqWidth) {
      newHeight = (originalBitmap.height / (originalBitmap.width / reqWidth.toFloat())).toInt()
      didResize = true
    } else if (originalBitmap.height > reqHeight) {
      newWidth = (originalBitmap.width / (originalBitmap.height / reqHeight.toFloat())).toInt()
      didResize = true
    } else {
      newWidth = width
      newHeight = height
    }

    if (!didResize) {
      return originalBitmap
    }

    var bitmap = Bitmap.createScaledBitmap(
      originalBitmap,
      newWidth,
      newHeight,
      true
    ) ?: // Resource not available
    return BitmapFactory.decodeResource(context.resources, R.drawable.ic_image_not_available_bitmap)

    if (rotation != 0 && rotation != 1) {
      bitmap = Bitmap.createBitmap(
        bitmap,
        0,
        0,
        bitmap.width,
        bitmap.height,
        matrix,
        true
      )
    }

    return bitmap
  }

  /**
   * Reads the duration with MediaMetadataRetriever; a video without duration metadata makes !!
   * throw instead of reporting through response. Longer than two minutes is reported as
   * VIDEO_DURATION_TOO_LONG. Otherwise it transcodes asynchronously into a temp mp4 and reports
   * progress, success or failure through response.
   */
  @Throws(IOException::class)
  override fun convertVideo(path: String, response: IAsyncResponse<in File, in BusinessException>) {
    val file = File(path)

    val retriever = MediaMetadataRetriever()

    retriever.setDataSource(context, Uri.fromFile(file))
    // Duration in milliseconds
    val time =
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()

    if (time > MAX_ACCEPTED_VIDEO_FILE_LENGTH_MILLIS) {
      response.onError(
        BusinessException(
          "Video file is too long.",
          BusinessExceptionCode.VIDEO_DURATION_TOO_LONG
        )
      )
      return
    }

    val outputFile = File.createTempFile("video-cache-" + UUID.randomUUID(), ".mp4")
    val listener = object : MediaTranscoder.Listener {
      override fun onTranscodeCompleted() {
        response.onSuccess(outputFile)
      }

      override fun onTranscodeProgress(progress: Double) {
        response.onProgress1(progress)
      }

      override fun onTranscodeCanceled() {
        // The partial output is removed; the caller is not told.
        outputFile.delete()

        TODO("not implemented")
      }

      // Every transcoder exception is reported as VIDEO_CODEC_NOT_SUPPORTED after the partial
      // output is deleted.
      override fun onTranscodeFailed(exception: Exception) {
        outputFile.delete()

        response.onError(
          BusinessException(
            "Video codec might not be supported",
            BusinessExceptionCode.VIDEO_CODEC_NOT_SUPPORTED
          )
        )
      }
    }
    val format = VideoConversion720pPreset(2000000)

    MediaTranscoder.getInstance().transcodeVideo(
      path,
      outputFile.path,
      format,
      listener
    )
  }

  /**
   * Needed wherever media must be decrypted, since the key lives on the conversation. It throws
   * BusinessException when the message's conversation is not stored.
   */
  @Throws(BusinessException::class)
  private fun getConversationForMessageOrThrow(messageId: UUID): Conversation {
    val message = messageProvider.get(messageId)

    val conversation = conversationProvider.getByIdOrNull(message.conversationId)
    if (conversation == null) {
      throw BusinessException("Conversation was null.")
    }

    return conversation
  }

  /**
   * Reads the whole encrypted file into memory, decrypts it with the conversation key and closes
   * the input stream it was given. It then creates the directory if needed and overwrites
   * dirPath/fileName, so later lookups find the file at the usual cache path.
   */
  @Throws(IOException::class)
  private fun decryptMediaFileAndPersistDecrypted(
    inputStream: FileInputStream,
    conversationKey: String,
    dirPath: String,
    fileName: String
  ): File {
    val crypto = AESCrypto(conversationKey)

    val buffer = ByteBuffer.wrap(inputStream.readBytes())
    val decrypted = crypto.decrypt(buffer)

    inputStream.close()

    val folderDirectory = File(dirPath)
    if (!folderDirectory.exists()) {
      folderDirectory.mkdirs()
    }

    val messageFile = File(folderDirectory, fileName)
    val fileOutputStream = FileOutputStream(messageFile)
    fileOutputStream.write(decrypted)
    fileOutputStream.close()

    return messageFile
  }

  private fun resolveImageMessagesDirPath(): String {
    return context.filesDir.canonicalPath + "/images/messages"
  }

  private fun resolveVideoMessagesDirPath(): String {
    return context.filesDir.canonicalPath + "/videos/messages"
  }

  @Throws(IOException::class)
  private fun resolveVideoThumbnailsMessagesDirPath(): String {
    return context.filesDir.canonicalPath + "/images/messages/thumbnails"
  }

  /**
   * These names are the only link between a message id and its cache file. Changing one leaves
   * existing cached files unfound by lookups and deletes.
   */
  private fun resolveImageMessageFileName(messageId: UUID): String {
    return "img-$messageId.jpg"
  }

  private fun resolveVideoMessageFileName(messageId: UUID): String {
    return "vid-$messageId.mp4"
  }

  private fun resolveVideoThumbnailMessageFileName(messageId: UUID): String {
    return "thumbnail-$messageId.jpg"
  }

  private fun resolveMessageImageFile(messageId: UUID): File {
    return File(
      resolveImageMessagesDirPath() + "/" + resolveImageMessageFileName(messageId)
    )
  }

  @Throws(IOException::class)
  private fun resolveMessageVideoThumbnailFile(messageId: UUID): File {
    return File(
      resolveVideoThumbnailsMessagesDirPath() + "/" + resolveVideoThumbnailMessageFileName(
        messageId
      )
    )
  }

  /**
   * For example, a 4000x3000 image with a 1024x1024 request has halves of 2000 and 1500. Sample
   * size 1 passes the loop test and doubles to 2; at 2 the halved height 750 is below 1024, so 2
   * is returned and the image decodes at about 2000x1500. Images already within the request give
   * 1.
   */
  private fun calculateInSampleSize(
    options: BitmapFactory.Options,
    reqWidth: Int,
    reqHeight: Int
  ): Int {
    val (height: Int, width: Int) = options.run { outHeight to outWidth }
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {

      val halfHeight: Int = height / 2
      val halfWidth: Int = width / 2

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
        inSampleSize *= 2
      }
    }

    return inSampleSize
  }

  /**
   * Only the three pure rotations map to degrees; mirrored and any other codes give 0, so they are
   * not corrected.
   */
  private fun exifToDegrees(exifOrientation: Int): Float {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
      return 90f
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
      return 180f
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
      return 270f
    }

    return 0f
  }

}
