/*
 * One participant of a conversation, parsed by Gson from backend JSON. Every field starts at an
 * empty value, so a key missing from the JSON leaves that field empty rather than null.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.models.IContainInterlocutorId
import info.garmerix.cathmessenger.models.IContainUserName
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

class ConversationInterlocutorResponse : IContainUserName, IContainInterlocutorId {
    /**
     * Reads id on each access, so it always matches the parsed id.
     */
    override val itsId: UUID
        get() = this.id

    @Expose
    var hasLeftConversation: Boolean = false

    @Expose
    var id: UUID = uuidEmpty()

    @Expose
    override var firstName: String = stringEmpty()

    @Expose
    override var lastName: String = stringEmpty()

    @Expose
    override var username: String = stringEmpty()

    @Expose
    var invitedByUserId: UUID = uuidEmpty()
}
