/*
 * Defines the contract for media handling: deleting stored media, loading profile pictures and
 * message images and videos, and processing bitmaps and videos. Loading methods mostly hand
 * results to whenDone callbacks, while getProfilePictureIfExists and getImageFileForMessage return
 * a nullable File directly. convertVideo can both throw IOException and report through its
 * response.
 */
package info.garmerix.cathmessenger.services.interfaces

import android.graphics.Bitmap
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.IAsyncResponse
import java.io.File
import java.io.IOException
import java.util.UUID

interface IMediaService
{
	fun deleteMessageMedia( messageId : UUID )

	fun deleteConversationMedia( conversationId : UUID )

	fun clearProfilePictureCache( userId : UUID )

	fun getProfilePicture(
		userId: UUID,
		size: Int,
		whenDone : (filePath : String) -> Unit
	)

	// Synchronous counterpart of getProfilePicture that returns a nullable File and may throw
	// IOException.
	@Throws( IOException::class )
	fun getProfilePictureIfExists(
		userId : UUID,
		size : Int
	) : File?

	fun messageMediaWillBeServedLocallyWithoutDownload(
		messageId : UUID
	) : Boolean

	fun getImageFileForMessage(
		messageId : UUID
	) : File?

	fun getImageForMessage(
		messageId : UUID,
		scaleFactor: Int,
		whenDone: ( Bitmap ) -> Unit
	)

	// The callback may receive null, unlike getImageForMessage, whose Bitmap is non-null.
	fun getThumbnailForVideoMessage(
		messageId: UUID,
		whenDone : (Bitmap?) -> Unit
	)

	// onProgress defaults to a no-op, so callers may omit progress reporting.
	fun getVideoForMessage(
		messageId: UUID,
		whenDone: ( File ) -> Unit,
		onProgress: (Double) -> Unit = {}
	)

	fun decodeSampledBitmapFromFilePath(
		pathToFile : String,
		reqWidth: Int,
		reqHeight: Int
	): Bitmap

	fun getVideoThumbnail( path : String ) : Bitmap?

	@Throws( IOException::class )
	fun convertVideo(
		path : String,
		response: IAsyncResponse<in File, in BusinessException>
	)

	fun resizeBitmapIfLargerThan(
		originalBitmap: Bitmap,
		rotation : Int,
		reqWidth: Int,
		reqHeight : Int
	) : Bitmap
}
