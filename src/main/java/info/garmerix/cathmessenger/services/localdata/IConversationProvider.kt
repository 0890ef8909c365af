/*
 * Declares the local store for conversations, their interlocutors and the relations that join the
 * two, including whether each member has left. Lookups by id return nullable results, the relation
 * and interlocutor adders are declared to add only when absent, and removal takes a conversation's
 * related data with it.
 */
package info.garmerix.cathmessenger.services.localdata

import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.ConversationInterlocutor
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.Message
import java.util.UUID

interface IConversationProvider {
    fun create(conversation: Conversation)
    fun getAll(): List<Conversation>

    fun getAllKnownInterlocutors(): List<Interlocutor>
    fun getAllRanked(): List<Conversation>

    fun getByIdOrNull(id: UUID): Conversation?
    fun getInterlocutor(interlocutorId: UUID): Interlocutor?

    fun getInterlocutors(conversationId: UUID, includingThoseWhoLeft: Boolean): List<Interlocutor>
    fun getInterlocutorsRelation(conversationId: UUID): List<ConversationInterlocutor>
    fun getInterlocutorRelationOrNull(
        conversationId: UUID,
        interlocutorId: UUID
    ): ConversationInterlocutor?
    fun addRelationIfNotExists(relation: ConversationInterlocutor)
    /**
     * Changes the left state of an existing relation; getInterlocutors takes a flag that decides
     * whether members who left are included.
     */
    fun updateRelationHasLeftState(conversationId: UUID, interlocutorId: UUID, hasLeft: Boolean)
    fun addInterlocutorIfNotExists(interlocutor: Interlocutor)

    fun getUnreadMessagesCount(conversationId: UUID): Int
    fun markAllMessagesAsRead(conversationId: UUID): List<Message>

    fun removeWithRelatedData(conversationId: UUID)

    fun interlocutorExists(conversationId: UUID, interlocutorId: UUID): Boolean
}
