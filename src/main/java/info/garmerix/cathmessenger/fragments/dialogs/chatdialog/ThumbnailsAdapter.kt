/*
 * Queries MediaStore once, at construction, for every image and video that has a file path. It
 * merges both into one list sorted by modification time and serves it to a grid as GalleryItemCell
 * views. getView reuses cells and starts a thumbnail load only when a cell holds a different path.
 * It then stamps the cell with the ThumbnailTag from selectedTag, or with a fresh unselected one.
 * init injects mediaService before fetchDCIM runs, so it is set before any getView call.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.app.Activity
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.customcontrols.GalleryItemCell
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import java.io.File
import java.io.FileNotFoundException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Thumbnail edge in dip; getThumbnailSize converts it to pixels and uses it for both the width and
 * height of decoded images.
 */
private const val THUMBNAIL_SIZE_DIP = 120F

/**
 * Lists device images and videos from MediaStore, newest first; cellDimension is passed to each
 * GalleryItemCell. selectedTag gives the tag kept for a selected position, so a cell shown again
 * for it shows it selected.
 */
class ThumbnailsAdapter(private val activity: Activity, private val cellDimension: Int, private val selectedTag: (Int) -> ThumbnailTag?) : BaseAdapter() {

    /**
     * Supplies thumbnail decoding; it is filled by the injection in init, and reading it before
     * that throws.
     */
    @Inject lateinit var mediaService: IMediaService

    /**
     * Sum of the image and video cursor counts, set once in fetchDCIM and reported by getCount.
     */
    private var totalItemsCount: Int = 0
    /**
     * Combined images and videos; replaced by a sorted copy at the end of fetchDCIM.
     */
    private var discoveredPictures: MutableList<MediaFileMetadata> = mutableListOf()

    init {
        GlobalState.servicesComponentGraph.inject(this)
        fetchDCIM()
    }

    private fun getThumbnailSize(): Int {
        return THUMBNAIL_SIZE_DIP.dipToPixels(activity)
    }

    /**
     * Builds discoveredPictures from two separate queries; rows whose DATA is null are excluded,
     * because getMetadata builds a File from that path.
     */
    private fun fetchDCIM() {
        val cursorImages: Cursor?
        val cursorVideos: Cursor?
        val imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val imagesProjection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DISPLAY_NAME
        )

        val videosProjection = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DISPLAY_NAME
        )
        var fileMetadata: MediaFileMetadata
        val whereCondition = "${MediaStore.Images.Media.DATA} IS NOT NULL"
        val orderBy = "${MediaStore.Images.Media.DATE_TAKEN} DESC"
        cursorImages = activity.contentResolver
            .query(imagesUri, imagesProjection, whereCondition,
                null, orderBy)
        cursorVideos = activity.contentResolver.query(videosUri, videosProjection,
            "${MediaStore.Video.Media.DATA} IS NOT NULL",
            null, "${MediaStore.Video.Media.DATE_TAKEN} DESC")
        // Both queries must return a cursor; a null one makes !! throw, and the adapter fails to
        // construct.
        totalItemsCount = cursorImages!!.count + cursorVideos!!.count
        while (cursorImages.moveToNext()) {
            fileMetadata = getMetadata(cursorImages, false)
            discoveredPictures.add(fileMetadata)
        }
        while (cursorVideos.moveToNext()) {
            fileMetadata = getMetadata(cursorVideos, true)
            discoveredPictures.add(fileMetadata)
        }
        cursorImages.close()
        cursorVideos.close()
        // Sorts on the DATE_MODIFIED value as text, newest first, so images and videos interleave;
        // the DATE_TAKEN order from the queries does not survive this step.
        discoveredPictures = discoveredPictures.sortedByDescending{it.timestamp}.toMutableList()
    }

    private fun getMetadata(cursor: Cursor, isVideo: Boolean): MediaFileMetadata {
        // DATA holds the absolute file path; it becomes a file Uri, whose path getView reads back
        // to load the thumbnail.
        val absPathOfImage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
        val uriOfImage = Uri.fromFile(File(absPathOfImage))
        val timestamp = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED))
        return MediaFileMetadata(uriOfImage, timestamp, isVideo)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val currentElement = discoveredPictures[position]
        // A recycled view is cast to GalleryItemCell, since this adapter only creates that type.
        val cell: GalleryItemCell =  if (convertView == null) {
            GalleryItemCell(activity, cellDimension)
        } else {
            convertView as GalleryItemCell
        }

        //reset defaults
        val metaData = cell.metadata
        // When the recycled cell already carries this path, its image and selection are left as
        // they are and no load starts.
        if (metaData == null || metaData.path != currentElement.path) {
            cell.clearImage()
            //lazy load
            CoroutineScope(Dispatchers.Main).launch {
                val currentElementPath: String = currentElement.path.path!!
                try {
                    if (currentElement.isVideo) {
                        val thumbnail = mediaService.getVideoThumbnail(currentElementPath)
                        activity.runOnUiThread {
                            cell.setImage(thumbnail!!, true)
                        }
                    } else {
                        val image = mediaService.decodeSampledBitmapFromFilePath(currentElementPath, getThumbnailSize(), getThumbnailSize())
                        activity.runOnUiThread {
                            cell.setImage(image, false)
                        }
                    }
                } catch (fnf: FileNotFoundException) {
                    // missing file: the cell stays without an image
                }
                // This runs even after a FileNotFoundException, so a cell whose file is missing
                // still gets its tag and selection state; a stored tag from selectedTag wins over
                // a new unselected one.
                cell.metadata = selectedTag(position) ?: ThumbnailTag(currentElement.path, false, currentElement.isVideo)
                cell.setAsSelected(cell.metadata!!.isSelected)
            }


        }
        return cell
    }

    /**
     * Equals the size of discoveredPictures, as both come from the same cursor rows.
     */
    override fun getCount(): Int {
        return totalItemsCount
    }

    /**
     * Always null; item data lives in each cell's ThumbnailTag metadata.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private data class MediaFileMetadata(val path: Uri, val timestamp: String, val isVideo: Boolean) {

    }

}
