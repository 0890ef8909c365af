/*
 * A Boolean setting whose defaultValue is true, replacing the serializer's false, while an
 * instance built without arguments still holds value false.
 */
package info.garmerix.cathmessenger.appsettings.settings.warnings

import info.garmerix.cathmessenger.appsettings.settings.valueserializers.BooleanValueSerializer

class ShouldShowVideoMessageDownloadDataChargesWarningSetting(
    override val value: Boolean = false
): BooleanValueSerializer() {
    override val name = "SHOULD_SHOW_VIDEO_MESSAGE_DOWNLOAD_WARNING"
    override val defaultValue: Boolean = true
}
