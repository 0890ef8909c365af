/*
 * Holds a conversation participant's id and names; itsId returns id, so code typed against
 * IContainInterlocutorId reads the same value.
 */
package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty

import java.util.UUID

open class Interlocutor:IContainUserName, IContainInterlocutorId {

    var localId:Long = 0

    @Expose
    var id:UUID = uuidEmpty()

    @Expose
    override var firstName:String = stringEmpty()

    @Expose
    override var lastName:String = stringEmpty()

    @Expose
    override var username:String = stringEmpty()

    override val itsId:UUID
        get() = id
}
