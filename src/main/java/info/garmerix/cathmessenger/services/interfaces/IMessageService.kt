/*
 * Defines the contract for message storage and sending. Some calls run synchronously and return
 * results, while others such as deleteWithBackend, getRange and persistAndSend report completion
 * through callbacks.
 */
package info.garmerix.cathmessenger.services.interfaces

import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.IAsyncResponse
import java.util.UUID

interface IMessageService
{
	fun createIfNotExists(
		message: Message,
		direction: MessageProvider.MessageAppendDirection
	)

	// Returns a non-null Message; getOrNull is the nullable variant.
	fun get( messageId : UUID ) : Message

	fun delete( messageId : UUID )

	fun deleteWithBackend( messageId : UUID, whenDone : () -> Unit )

	// The defaults keep the backend out and do nothing on completion, so a bare call needs only
	// the text and the id.
	fun updateTextMessageContent(
		updatedText: String,
		messageId : UUID,
		withBackend : Boolean = false,
		whenDone : () -> Unit = {}
	)

	fun getLatest(
		conversationId: UUID,
		count: Long
	) : List<Message>

	// Unlike getLatest, the results arrive through whenDone instead of as a return value.
	fun getRange(
		conversationId: UUID,
		olderThanMessageId: UUID,
		count: Long,
		whenDone : ( messages : List<Message> ) -> Unit
	)

	fun persistAndSend(
		message : Message,
		forgetSource : Boolean,
		callbacks : IAsyncResponse<in Unit, in BackendError>
	)

	fun getOrNull( messageId: UUID ) : Message?

	fun updateDeliveredState( messageId : UUID, delivered : Boolean )

	fun bulkUpdateMessageSeenByOthersState( seenMessageIds: List<UUID> )

	fun bulkUpdateMessageSeenByMeState( unreadMessages : List<Message> )
}
