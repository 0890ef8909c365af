/*
 * Holds a user's id, names, creation time and public key bytes, all marked @Expose for Gson.
 * Unlike Interlocutor, it has no localId and does not implement IContainInterlocutorId.
 */
package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty

class User:IContainUserName{

    @Expose
    var id = uuidEmpty()

    @Expose
    override var firstName = stringEmpty()

    @Expose
    override var lastName = stringEmpty()

    @Expose
    override var username = stringEmpty()

    @Expose
    var createdOn = dateTimeMinValue()

    @Expose
    var publicKey = emptyByteArray()

}
