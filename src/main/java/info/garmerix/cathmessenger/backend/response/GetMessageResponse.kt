/*
 * One message from the backend: ids, still-encrypted content bytes, active devices, creation time,
 * type and deleted flag. Keys missing from the JSON keep the defaults, so type falls back to TEXT
 * and wasDeleted to false.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.models.ConversationActiveDevice
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

import org.joda.time.DateTime

class GetMessageResponse {
    @Expose
    var wasDeleted: Boolean = false

    @Expose
    var id: UUID = uuidEmpty()

    @Expose
    var userId: UUID = uuidEmpty()

    @Expose
    var conversationId: UUID = uuidEmpty()

    @Expose
    var encryptedMessage: ByteArray = emptyByteArray()

    @Expose
    var activeDevices: ArrayList<ConversationActiveDevice> = arrayListOf()

    @Expose
    var createdOn: DateTime = dateTimeMinValue()

    @Expose
    var type: MessageType = MessageType.TEXT
}
