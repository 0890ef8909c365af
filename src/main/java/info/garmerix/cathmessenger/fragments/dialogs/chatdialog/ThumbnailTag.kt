/*
 * Holds one gallery item's file Uri, video flag and changeable selection state.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.net.Uri

data class ThumbnailTag(val path: Uri, var isSelected: Boolean, val isVideo: Boolean)
