/*
 * Declares the local message store, where messages are keyed by id and grouped by conversation.
 * Reads come in a strict form (get) and a nullable form (getOrNull). Paging moves backwards from
 * the latest messages through getRange. addIfNotExists takes an append direction defined on the
 * MessageProvider implementation.
 */
package info.garmerix.cathmessenger.services.localdata

import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.models.Message
import java.util.UUID

interface IMessageProvider {
    fun get(messageId: UUID): Message
    fun getOrNull(messageId: UUID): Message?
    fun getAll(conversationId: UUID): List<Message>
    fun getLatest(conversationId: UUID, count: Long): List<Message>

    /** [olderThanIndex] is exclusive: only messages with a lower index are returned. */
    fun getRange(
        conversationId: UUID,
        olderThanIndex: Long,
        count: Long
    ): List<Message>
    fun addIfNotExists(
        message: Message,
        direction: MessageProvider.MessageAppendDirection
    ): Boolean

    fun bulkUpdateIsSeenByMe(messageIds: List<UUID>)
    fun bulkUpdateIsSeenByOthers(seenMessageIds: List<UUID>)
    fun updateTextMessageContent(updatedText: String, messageId: UUID)
    fun updateDeliveredState(messageId: UUID, delivered: Boolean)
    fun delete(messageId: UUID)
}
