/*
 * A Boolean app setting under its own key, off by default and stored as text via
 * BooleanValueSerializer.
 */
package info.garmerix.cathmessenger.appsettings.settings

import info.garmerix.cathmessenger.appsettings.settings.valueserializers.BooleanValueSerializer

class DownloadVideosOverCellularSetting(
    override val value: Boolean = false
): BooleanValueSerializer() {
    override val name = "DOWNLOAD_VIDEOS_OVER_CELLULAR"
}
