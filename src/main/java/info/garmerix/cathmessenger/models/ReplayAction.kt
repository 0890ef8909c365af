package info.garmerix.cathmessenger.models

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.models.ReplayActionType.CONVERSATION_REQUESTED

class ReplayAction{

    @Expose
    var id = uuidEmpty()

    /**
     * Holds CONVERSATION_REQUESTED until a value is assigned or deserialized.
     */
    @Expose
    var type = CONVERSATION_REQUESTED

    @Expose
    var jsonPayload = stringEmpty()

    @Expose
    var occuredOn = dateTimeMinValue()

}
