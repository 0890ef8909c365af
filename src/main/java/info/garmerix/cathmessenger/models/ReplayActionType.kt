/*
 * Lists replay action kinds, each with an integer value. Through @SerializedName, Gson writes each
 * constant as its number in string form, for example MESSAGE_UPDATED as "7", rather than as its
 * name.
 */
package info.garmerix.cathmessenger.models

import com.google.gson.annotations.SerializedName

enum class ReplayActionType(val value:Int){
    @SerializedName("1")
    CONVERSATION_REQUESTED(1),

    @SerializedName("2")
    NEW_MESSAGE_RECEIVED(2),

    @SerializedName("3")
    INTERLOCUTOR_ADDED_TO_CONVERSATION(3),

    @SerializedName("4")
    INTERLOCUTOR_LEFT_CONVERSATION(4),

    @SerializedName("5")
    PROFILE_UPDATED(5),

    @SerializedName("6")
    CONVERSATION_DELETED(6),

    @SerializedName("7")
    MESSAGE_UPDATED(7),

    @SerializedName("8")
    MESSAGE_DELETED(8)
}
