/*
 * Firebase messaging service that forwards each new token straight to the base implementation.
 */
package info.garmerix.cathmessenger.services.firebase

import com.google.firebase.messaging.FirebaseMessagingService

class CathMessengerFirebaseInstanceIdService : FirebaseMessagingService()
{
	override fun onNewToken( token : String )
	{
		super.onNewToken( token )
	}
}
