/*
 * Handles incoming Firebase push messages by reading the first value of the data payload and
 * routing on its text. A plain wake-up action starts action replay for a logged-in user. Typing,
 * delivered and seen actions are parsed from the payload, saved through the injected message
 * service where needed, and then broadcast through the global event dispatcher. The message
 * service is injected in the constructor, before any message can arrive.
 */
package info.garmerix.cathmessenger.services.firebase

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.replayactions.ReplayActionsController
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.toObject
import info.garmerix.cathmessenger.userLoggedInExists
import info.garmerix.cathmessenger.uuidEmpty
import java.util.NoSuchElementException
import java.util.UUID
import javax.inject.Inject

private const val SERVICE_TAG = "FCMService"

// action keys
private const val DEFAULT_ACTION = "theres_something_for_you_on_the_server"

private const val USER_IS_TYPING_ACTION = "user_is_typing"

private const val MESSAGE_DELIVERED_ACTION = "message_delivered"

private const val MESSAGES_SEEN_ACTION = "messages_seen"

/**
 * Separates the action prefix from the JSON body in a seen-messages payload; only the text after
 * the first marker, up to any second one, is parsed.
 */
private const val ACTION_WITH_JSON_MARKER_DELIMITER = "json_start"

class CathMessengerNotificationService : FirebaseMessagingService()
{
	@Inject
	lateinit var messageService : IMessageService

	/**
	 * Injection runs at construction so the lateinit messageService is set before
	 * onMessageReceived reads it; reading it earlier would throw.
	 */
	init
	{
		GlobalState.servicesComponentGraph.inject( this )
	}

	override fun onMessageReceived( remoteMessage : RemoteMessage )
	{
		super.onMessageReceived( remoteMessage )

		// Only the first value of the data map is used, and a message with no data values is
		// dropped.
		val notificationPayloadValue =
			remoteMessage.data?.values?.firstOrNull()
				?: return

		// Only the first 20 characters are logged, which keeps parameters and JSON bodies of
		// longer payloads out of the log.
		val preview = notificationPayloadValue.take( 20 )

		Log.i( SERVICE_TAG, "Received a push notification of type: $preview." )

		// The default action must match exactly while the others match by prefix; a payload
		// matching none of them is ignored.
		when
		{
			notificationPayloadValue == DEFAULT_ACTION ->
			{
				// Replay starts only when a logged-in user exists.
				if ( userLoggedInExists( this ) )
				{
					ReplayActionsController.instance.start()
				}
			}

			notificationPayloadValue.startsWith( USER_IS_TYPING_ACTION ) ->
			{
				// Expects action:uuid:uuid:flag, e.g. user_is_typing:A:B:true gives ids A and B
				// and the flag true; toBoolean yields true only for "true", ignoring case.
				val actionParams = notificationPayloadValue.split( ":" )

				// fire event.
				GlobalEventDispatcher.dispatch {
					it.onUserTyping(
						UUID.fromString( actionParams[ 1 ] ),
						UUID.fromString( actionParams[ 2 ] ),
						actionParams[ 3 ].toBoolean()
					)
				}
			}

			notificationPayloadValue.startsWith( MESSAGE_DELIVERED_ACTION ) ->
			{
				// Expected form is message_delivered:messageId:userId.
				val actionParams =
					notificationPayloadValue.split( ":" )

				// A NoSuchElementException thrown anywhere in this block ends handling silently,
				// with no update and no event.
				try
				{
					val messageId = UUID.fromString( actionParams[ 1 ] )

					// A delivery report carrying the current user's own id is ignored, leaving
					// stored state and listeners untouched.
					if ( UUID.fromString( actionParams [ 2 ] ) == getCredentials( this ).userId )
						return

					val deliveredMessage =
						messageService.get( messageId )

					// Stored state is updated before the event fires, so listeners that query the
					// service see the new delivered flag.
					messageService.updateDeliveredState( deliveredMessage.id, true )

					// fire event.
					GlobalEventDispatcher.dispatch {
						it.onMessageDelivered(
							deliveredMessage.id,
							deliveredMessage.conversationId
						)
					}
				}
				catch ( ex : NoSuchElementException )
				{
					// not an error case.
				}
			}

			notificationPayloadValue.startsWith( MESSAGES_SEEN_ACTION ) ->
			{
				// Takes the text after the json_start marker and deserializes it, e.g.
				// messages_seen json_start{...} yields the object built from {...}.
				val actionParams =
					notificationPayloadValue.split( ACTION_WITH_JSON_MARKER_DELIMITER )[ 1 ].toObject( MessageSeenActionModel::class.java )

				// save locally.
				messageService.bulkUpdateMessageSeenByOthersState( actionParams.seenMessageIds )

				// fire event.
				GlobalEventDispatcher.dispatch {
					it.onMessagesSeenByInterlocutor(
						actionParams.seenMessageIds,
						actionParams.userId,
						actionParams.conversationId
					)
				}
			}
		}
	}

	/**
	 * Holds the parsed seen-action payload: the user and conversation ids and the ids of the seen
	 * messages, starting from empty defaults.
	 */
	private class MessageSeenActionModel
	{
		var userId = uuidEmpty()

		var conversationId = uuidEmpty()

		var seenMessageIds = listOf<UUID>()
	}

	/**
	 * Forwards token refreshes to the base class unchanged.
	 */
	override fun onNewToken( token : String )
	{
		super.onNewToken( token )
	}
}
