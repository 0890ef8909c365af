/*
 * Links a device token to a conversation, with a creation time. All three fields are marked
 * @Expose, so Gson includes them when it serializes the object.
 */
package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID
import org.joda.time.DateTime

class ConversationActiveDevice : IContainDeviceToken {

    @Expose
    var createdOn: DateTime = dateTimeMinValue()

    @Expose
    var conversationId: UUID = uuidEmpty()

    @Expose
    override var deviceToken: String = stringEmpty()
}
