/*
 * A UUID app setting under its own key, with uuidEmpty() as the constructor default and
 * UUIDValueSerializer's string conversion.
 */
package info.garmerix.cathmessenger.appsettings.settings

import info.garmerix.cathmessenger.appsettings.settings.valueserializers.UUIDValueSerializer
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

class LastConversationIdSetting(
    override val value: UUID = uuidEmpty(),
): UUIDValueSerializer() {
    override val name = "LAST_CONVERSATION_ID"
}
