/*
 * A conversation record from the backend, with its key bytes still encrypted. Fields start as the
 * empty UUID, an empty array and the minimum date, and stay so when the JSON lacks the key.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

import org.joda.time.DateTime

class GetConversationResponse {
    @Expose
    var id: UUID = uuidEmpty()

    @Expose
    var encryptedConversationKey: ByteArray = emptyByteArray()

    @Expose
    var initiatedByUserId: UUID = uuidEmpty()

    @Expose
    var createdOn: DateTime = dateTimeMinValue()
}
