/*
 * Holds a conversation's remote id, the users who started it and were invited to it, its
 * encryption key as a string, and its creation time.
 */
package info.garmerix.cathmessenger.models

import android.content.Context
import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID
import org.joda.time.DateTime

class Conversation {
    var localId: Long = 0
    var id: UUID = uuidEmpty()
    var initiatedByUserId: UUID = uuidEmpty()
    var invitedByUserId: UUID = uuidEmpty()
    var encryptionKey: String = stringEmpty()
    var createdOn: DateTime = dateTimeMinValue()

    /**
     * Reads the stored credentials and checks whether their user id matches initiatedByUserId.
     */
    fun isInitiatedByMe(context: Context): Boolean {

        val creds = getCredentials(context)

        return creds.userId == initiatedByUserId
    }

}
