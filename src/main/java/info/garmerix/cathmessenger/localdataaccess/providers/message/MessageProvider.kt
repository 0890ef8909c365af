/*
 * Keeps chat messages in an ObjectBox store, looked up by their UUID stored as a string and
 * grouped by conversation. Each message gets a signed index within its conversation: new messages
 * count upward and older messages loaded later count downward, so history can be added at either
 * end without renumbering. Every method that writes is @Synchronized on this provider instance,
 * while the read methods are not locked. Deletion only flags the message and keeps the row.
 */
package info.garmerix.cathmessenger.localdataaccess.providers.message

import android.content.Context
import info.garmerix.cathmessenger.localdataaccess.ProviderBase
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.models.Message_
import info.garmerix.cathmessenger.services.localdata.IMessageProvider
import info.garmerix.cathmessenger.stringEmpty
import java.util.UUID

class MessageProvider(context: Context) : ProviderBase(context), IMessageProvider {

    @Synchronized
    override fun addIfNotExists(message: Message, direction: MessageAppendDirection): Boolean {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // A message whose id is already stored is left untouched, and the method returns false.
        val exists = messageDatabase.query().equal(Message_.id, message.id.toString()).build().find().firstOrNull() != null

        if (!exists) {
            val indexQuery = messageDatabase.query().equal(Message_.conversationId, message.conversationId.toString())

            // A descending sort makes findFirst return the highest index. An ascending sort makes
            // it return the lowest, so the new message lands just past that end.
            if (direction == MessageAppendDirection.FORWARD) {
                indexQuery.orderDesc(Message_.index)
            } else if (direction == MessageAppendDirection.BACKWARD) {
                indexQuery.order(Message_.index)
            }

            val lastMessage: Message? = indexQuery.build().findFirst()

            // Worked example: if the stored indexes are 5 to 9, FORWARD gives 10 and BACKWARD
            // gives 4. An empty conversation starts at 0 in either direction.
            var newIndex: Long = 0

            // Appended after the newest message or before the oldest one, depending on direction
            if (lastMessage != null && direction == MessageAppendDirection.FORWARD) newIndex = lastMessage.index + 1
            else if (lastMessage != null && direction == MessageAppendDirection.BACKWARD) newIndex = lastMessage.index - 1

            message.index = newIndex

            messageDatabase.put(message)
        }

        return !exists
    }

    @Synchronized
    override fun bulkUpdateIsSeenByMe(messageIds: List<UUID>) {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // This runs one query per id. Ids with no stored message map to null and are skipped
        // below.
        val messages = messageIds.map { x ->
            messageDatabase.query().equal(Message_.id, x.toString()).build().findFirst()
        }

        for(message in messages){

            if(message == null) continue

            message.seenByMe = true

            messageDatabase.put(message)
        }
    }

    @Synchronized
    override fun bulkUpdateIsSeenByOthers(seenMessageIds: List<UUID>) {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        val messages = seenMessageIds.map { x ->
            messageDatabase.query().equal(Message_.id, x.toString()).build().findFirst()
        }

        for(message in messages){

            if(message == null) continue

            message.seenByOthers = true

            messageDatabase.put(message)
        }
    }

    @Synchronized
    override fun updateDeliveredState(messageId: UUID, delivered: Boolean) {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // An unknown id returns quietly without writing anything.
        val message = messageDatabase.query().equal(Message_.id, messageId.toString()).build().findFirst() ?: return

        message.delivered = delivered

        messageDatabase.put(message)
    }

    @Synchronized
    override fun delete(messageId: UUID) {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        val message = messageDatabase.query().equal(Message_.id, messageId.toString()).build().findFirst() ?: return

        message.wasDeleted = true

        // Only text messages lose their content. Other types keep their content and are just
        // flagged as deleted.
        if (message.type == MessageType.TEXT) message.content = stringEmpty()

        messageDatabase.put(message)
    }

    override fun getLatest(conversationId: UUID, count: Long): List<Message> {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // The query takes the `count` highest indexes and reverses them into ascending order. For
        // example, indexes 0 to 9 with count 3 give 9, 8, 7, which become 7, 8, 9.
        val rawData = messageDatabase.query().equal(Message_.conversationId, conversationId.toString()).orderDesc(Message_.index).build().find(0, count)

        return rawData.reversed()
    }

    override fun getRange(conversationId: UUID, olderThanIndex: Long, count: Long): List<Message> {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // This returns up to `count` messages with an index strictly below olderThanIndex. Unlike
        // getLatest, the result stays newest first.
        return messageDatabase
                .query()
                .equal(Message_.conversationId, conversationId.toString())
                .and()
                .less(Message_.index, olderThanIndex)
                .orderDesc(Message_.index)
                .build()
                .find(0, count)
    }

    override fun get(messageId: UUID): Message {

        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // Calling first() throws when no message has this id; use getOrNull to get null instead.
        return messageDatabase.query().equal(Message_.id, messageId.toString()).build().find().first()
    }

    override fun getOrNull(messageId: UUID): Message? {

        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        return messageDatabase.query().equal(Message_.id, messageId.toString()).build().find().firstOrNull()
    }

    override fun getAll(conversationId: UUID): List<Message> {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        // No sort is applied, so the result is not ordered by index.
        return messageDatabase.query().equal(Message_.conversationId, conversationId.toString()).build().find()
    }

    @Synchronized
    override fun updateTextMessageContent(updatedText: String, messageId: UUID) {
        val messageDatabase = boxStore.boxFor<Message>(Message::class.java)

        val message = messageDatabase.query().equal(Message_.id, messageId.toString()).build().findFirst() ?: return

        message.content = updatedText
        // Edited messages are flagged so the change can be told apart from the original content.
        message.wasEdited = true

        messageDatabase.put(message)
    }


    /**
     * Chooses which end of the conversation's index range addIfNotExists extends.
     */
    enum class MessageAppendDirection {
        FORWARD,
        BACKWARD
    }

}
