/*
 * Records a user's membership in a conversation: who invited them and whether they have left.
 */
package info.garmerix.cathmessenger.models

import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class ConversationInterlocutor : IContainInterlocutorId {
    var localId: Long = 0
    var conversationRemoteId: UUID = uuidEmpty()
    var interlocutorRemoteId: UUID = uuidEmpty()
    var hasLeftConversation: Boolean = false
    var invitedByUserId: UUID = uuidEmpty()

    /**
     * Exposes interlocutorRemoteId through the IContainInterlocutorId contract.
     */
    override val itsId: UUID
        get() = interlocutorRemoteId
}
