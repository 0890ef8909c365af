/*
 * Defines the contract for conversation operations, split between local methods and backend
 * variants such as deleteConversationWithBackend and addInterlocutorToConversationWithBackend.
 * Long-running calls report back through IAsyncResponse callbacks or a whenDone lambda instead of
 * returning values. Lookups such as get, getAll and getInterlocutors return their results
 * directly.
 */
package info.garmerix.cathmessenger.services.interfaces

import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.IContainInterlocutorId
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.conversation.ConversationService
import java.util.UUID

interface IConversationService
{
	fun createIfNotExists( conversation : Conversation, interlocutors : List<ConversationService.ExtendedInterlocutor> )

	// Declared as operator so callers can write service[id]; it returns a non-null Conversation.
	operator fun get( id : UUID ) : Conversation

	fun getAll() : List<Conversation>

	fun getAllRanked() : List<Conversation>

	fun deleteConversation( conversationId : UUID )

	fun deleteConversationWithBackend( conversationId : UUID )

	// Declared to throw BusinessException, though Kotlin does not force callers to catch it.
	@Throws( BusinessException::class )
	fun updateConversationInterlocutorHasLeftState(
		conversationId: UUID,
		interlocutorId : UUID,
		hasLeft : Boolean
	)

	fun registerActiveDevice( conversationId : UUID )

	fun deregisterActiveDevice( conversationId : UUID )

	fun getUnreadMessagesCount( conversationId : UUID ) : Int

	fun getInterlocutors(
		conversationId : UUID,
		includingThoseWhoLeftConversation : Boolean
	) : List<Interlocutor>

	fun getAllKnownInterlocutors() : List<Interlocutor>

	// The outcome arrives through callbacks: a UUID on success or a ConversationServiceError on
	// failure. The in-projections accept handlers typed to supertypes.
	fun initiate(
		withUser : UUID,
		callbacks : IAsyncResponse<in UUID, in ConversationService.ConversationServiceError>
	)

	fun addInterlocutorLocallyIfNotAlreadyAdded(
		interlocutor : ConversationService.ExtendedInterlocutor,
		conversationId : UUID
	)

	fun addInterlocutorToConversationWithBackend(
		interlocutorId : UUID,
		conversationId : UUID,
		callback : IAsyncResponse<in Unit, in BackendError>
	)

	fun leave(
		conversationId : UUID,
		blockInterlocutor : Boolean,
		whenDone : () -> Unit
	)

	fun markAllMessagesAsRead( conversationId : UUID )

	// Overloaded to accept either a raw id or any object implementing IContainInterlocutorId.
	fun getInterlocutorNameFromCache( interlocutorId : UUID ) : String

	fun getInterlocutorNameFromCache( interlocutor : IContainInterlocutorId ) : String
}
