/*
 * Conversations, interlocutors, the membership relations between them and messages are kept in
 * separate ObjectBox boxes, and each box is fetched from boxStore on every call. Reads are plain
 * queries. The writing methods are @Synchronized on the provider instance, so a check followed by
 * a put, as in the IfNotExists methods, cannot interleave with another synchronized write on the
 * same instance. Member lists are built in two steps: the conversation's relations first, then one
 * interlocutor lookup per relation. The unread count and markAllMessagesAsRead share the same
 * unread query.
 */
package info.garmerix.cathmessenger.localdataaccess.providers.conversation

import android.content.Context
import info.garmerix.cathmessenger.isOfTypeJoinOrLeave
import info.garmerix.cathmessenger.localdataaccess.ProviderBase
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.ConversationInterlocutor
import info.garmerix.cathmessenger.models.ConversationInterlocutor_
import info.garmerix.cathmessenger.models.Conversation_
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.Interlocutor_
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.Message_
import info.garmerix.cathmessenger.services.localdata.IConversationProvider
import java.util.UUID

/**
 * Ids are stored as strings (UUIDConverter), so every lookup compares the UUID's string form.
 * The local user is never stored as an interlocutor, so interlocutor lists hold only the others.
 */
class ConversationProvider(context: Context) : ProviderBase(context), IConversationProvider {

    @Synchronized
    override fun create(conversation: Conversation) {
        // Unlike the IfNotExists methods, this does no lookup first and passes the conversation to
        // put as given.
        val conversationDatabase = boxStore.boxFor<Conversation>(Conversation::class.java)

        conversationDatabase.put(conversation)
    }

    override fun getAll(): List<Conversation> {
        val conversationDatabase = boxStore.boxFor<Conversation>(Conversation::class.java)

        // Results come in the box's own order; getAllRanked gives the display order.
        return conversationDatabase.all
    }

    override fun getAllKnownInterlocutors(): List<Interlocutor> {
        val interlocutorDatabase = boxStore.boxFor<Interlocutor>(Interlocutor::class.java)

        return interlocutorDatabase.all
    }

    /**
     * Most recent activity first: the creation time of a conversation's newest message, or of the
     * conversation itself while it has no messages.
     */
    override fun getAllRanked(): List<Conversation> {
        // Each conversation costs one query, which sorts its messages newest first and keeps only
        // the first hit.
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        return getAll()
                .map { conversation ->
                    val latestMessage = messageDatabase.query()
                            .equal(Message_.conversationId, conversation.id.toString())
                            .orderDesc(Message_.createdOn)
                            .build()
                            .findFirst()
                    // Example: a conversation created at 10:00 whose newest message is from 12:00
                    // sorts by 12:00, ahead of one created at 11:00 with no messages. millis
                    // compares instants, whatever zone each DateTime carries.
                    Pair(conversation, (latestMessage?.createdOn ?: conversation.createdOn).millis)
                }
                .sortedByDescending { it.second }
                .map { it.first }
    }

    override fun getByIdOrNull(id: UUID): Conversation? {
        val conversationDatabase = boxStore.boxFor<Conversation>(Conversation::class.java)

        return conversationDatabase.query().equal(Conversation_.id, id.toString()).build().findFirst()
    }

    override fun getInterlocutor(interlocutorId: UUID): Interlocutor? {
        val interlocutorDatabase = boxStore.boxFor<Interlocutor>(Interlocutor::class.java)

        return interlocutorDatabase.query().equal(Interlocutor_.id, interlocutorId.toString()).build().findFirst()
    }

    /**
     * Relations whose interlocutor record is missing are skipped.
     */
    override fun getInterlocutors(conversationId: UUID, includingThoseWhoLeft: Boolean): List<Interlocutor> {
        // The left-state filter runs on the relations before any interlocutor is loaded, so with
        // includingThoseWhoLeft false a member who left costs no lookup.
        return getInterlocutorsRelation(conversationId)
                .filter { includingThoseWhoLeft || !it.hasLeftConversation }
                .mapNotNull { getInterlocutor(it.interlocutorRemoteId) }
    }

    override fun getInterlocutorsRelation(conversationId: UUID): List<ConversationInterlocutor> {
        val relationDatabase = boxStore.boxFor<ConversationInterlocutor>(ConversationInterlocutor::class.java)

        return relationDatabase.query().equal(ConversationInterlocutor_.conversationRemoteId, conversationId.toString()).build().find()
    }

    override fun getInterlocutorRelationOrNull(conversationId: UUID, interlocutorId: UUID): ConversationInterlocutor? {
        val relationDatabase = boxStore.boxFor<ConversationInterlocutor>(ConversationInterlocutor::class.java)

        // Both conditions must hold, so this matches one conversation and one member together.
        return relationDatabase.query()
                .equal(ConversationInterlocutor_.conversationRemoteId, conversationId.toString())
                .and()
                .equal(ConversationInterlocutor_.interlocutorRemoteId, interlocutorId.toString())
                .build()
                .findFirst()
    }

    @Synchronized
    override fun addRelationIfNotExists(relation: ConversationInterlocutor) {
        // The lookup and the put sit in one synchronized method, so two adds of the same pair
        // through this instance cannot both pass the check.
        if (getInterlocutorRelationOrNull(relation.conversationRemoteId, relation.interlocutorRemoteId) != null) return

        val relationDatabase = boxStore.boxFor<ConversationInterlocutor>(ConversationInterlocutor::class.java)

        relationDatabase.put(relation)
    }

    @Synchronized
    override fun updateRelationHasLeftState(conversationId: UUID, interlocutorId: UUID, hasLeft: Boolean) {
        // When no relation exists this returns without doing anything; no relation is created.
        val relation = getInterlocutorRelationOrNull(conversationId, interlocutorId) ?: return

        relation.hasLeftConversation = hasLeft

        // The fetched relation is written back with its changed left state.
        boxStore.boxFor<ConversationInterlocutor>(ConversationInterlocutor::class.java).put(relation)
    }

    /**
     * An interlocutor already stored keeps its record; names are not refreshed.
     */
    @Synchronized
    override fun addInterlocutorIfNotExists(interlocutor: Interlocutor) {
        // Like every lookup here, this compares the string form of the id.
        if (getInterlocutor(interlocutor.id) != null) return

        val interlocutorDatabase = boxStore.boxFor<Interlocutor>(Interlocutor::class.java)

        interlocutorDatabase.put(interlocutor)
    }

    /**
     * Join and leave messages are not counted, since nothing marks them as seen when shown.
     */
    override fun getUnreadMessagesCount(conversationId: UUID): Int {
        // Example: three unread messages, one of them a join, give 2.
        return getUnreadMessages(conversationId).count { !it.isOfTypeJoinOrLeave() }
    }

    /**
     * Returns only the messages that were unread before this call.
     */
    @Synchronized
    override fun markAllMessagesAsRead(conversationId: UUID): List<Message> {
        val unreadMessages = getUnreadMessages(conversationId)

        unreadMessages.forEach { it.seenByMe = true }

        // All flagged messages are written in one put. With nothing unread, an empty list is
        // returned.
        boxStore.boxFor<Message>(Message::class.java).put(unreadMessages)

        // The list still holds unread join and leave messages, so it can be longer than the count
        // was. With the three unread messages above, one a join, it holds three, while
        // getUnreadMessagesCount gave 2.
        return unreadMessages
    }

    /**
     * Removes the conversation, its interlocutor relations and its messages in one transaction.
     * Interlocutor records stay, since other conversations may share them.
     */
    @Synchronized
    override fun removeWithRelatedData(conversationId: UUID) {
        val id = conversationId.toString()

        // Inside runInTx, a failing remove leaves all three boxes as they were. Messages and
        // relations are removed before the conversation itself.
        boxStore.runInTx {
            boxStore.boxFor<Message>(Message::class.java)
                    .query().equal(Message_.conversationId, id).build().remove()
            boxStore.boxFor<ConversationInterlocutor>(ConversationInterlocutor::class.java)
                    .query().equal(ConversationInterlocutor_.conversationRemoteId, id).build().remove()
            boxStore.boxFor<Conversation>(Conversation::class.java)
                    .query().equal(Conversation_.id, id).build().remove()
        }
    }

    /**
     * True for any member, including one who has left, so their last messages still validate.
     */
    override fun interlocutorExists(conversationId: UUID, interlocutorId: UUID): Boolean {
        return getInterlocutorRelationOrNull(conversationId, interlocutorId) != null
    }

    private fun getUnreadMessages(conversationId: UUID): List<Message> {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // There is no type filter here, so join and leave messages are included;
        // getUnreadMessagesCount filters them out itself.
        return messageDatabase.query()
                .equal(Message_.conversationId, conversationId.toString())
                .and()
                .equal(Message_.seenByMe, false)
                .build()
                .find()
    }
}
