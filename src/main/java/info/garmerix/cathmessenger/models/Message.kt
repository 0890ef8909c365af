/*
 * Models one chat message: the conversation it belongs to, its sender, its kind, its content and
 * its read and edit flags. The companion builders stamp a fresh random id and the current UTC time
 * on each new message. isMine checks the sender against the stored credentials, so it needs a
 * Context.
 */
package info.garmerix.cathmessenger.models

import android.content.Context

import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.models.MessageType.CONVERSATION_JOIN
import info.garmerix.cathmessenger.models.MessageType.CONVERSATION_LEAVE
import info.garmerix.cathmessenger.models.MessageType.IMAGE
import info.garmerix.cathmessenger.models.MessageType.TEXT
import info.garmerix.cathmessenger.models.MessageType.VIDEO

import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class Message : IContainInterlocutorId {

    var localId:Long = 0

    var index:Long = 0

    var id: UUID = uuidEmpty()

    var createdOn: DateTime = dateTimeMinValue()

    var conversationId: UUID = uuidEmpty()
    var interlocutorId: UUID = uuidEmpty()

    var type:MessageType = TEXT

    /**
     * A message is counted as seen by me from the start, while seenByOthers and delivered start
     * false until set elsewhere.
     */
    var seenByMe:Boolean=true
    var seenByOthers=false
    var delivered=false

    /**
     * For TEXT this is the message text; the image and video builders store a path here instead.
     */
    var content:String = stringEmpty()

    var wasEdited:Boolean=false
    var wasDeleted:Boolean=false


    /**
     * itsId is the sender, not the message id, so code keyed on IContainInterlocutorId groups
     * messages by who wrote them.
     */
    override val itsId: UUID
        get() = interlocutorId

    /**
     * getCredentials is read again on each call, so checking many messages repeats the lookup each
     * time.
     */
    fun isMine(context: Context):Boolean {
        return interlocutorId == getCredentials(context).userId
    }

    fun isNotMine(context: Context): Boolean {
        return !isMine(context)
    }


    companion object {
        /**
         * Fills id, createdOn, both ids and content, and sets type to TEXT; localId and index stay
         * 0.
         */
        fun asTextType( conversationId:UUID,
                        interlocutorId:UUID,
                        content:String
                    ) =
            Message().apply {
                id = UUID.randomUUID()
                createdOn = DateTime.now(DateTimeZone.UTC)
                this.conversationId = conversationId
                this.interlocutorId = interlocutorId
                this.content = content
                type = TEXT
            }

        /**
         * Same as asTextType, but content holds the given path and type is IMAGE.
         */
        fun asImageType( conversationId:UUID,
                         interlocutorId:UUID,
                         path:String
                        ) =
            Message().apply {
                id = UUID.randomUUID()
                createdOn = DateTime.now(DateTimeZone.UTC)
                this.conversationId = conversationId
                this.interlocutorId = interlocutorId
                this.content = path
                type = IMAGE
            }

        fun asVideoType( conversationId:UUID,
                         interlocutorId:UUID,
                         path:String
                        ) =
            Message().apply {
                id = UUID.randomUUID()
                createdOn = DateTime.now(DateTimeZone.UTC)
                this.conversationId = conversationId
                this.interlocutorId = interlocutorId
                this.content = path
                type = VIDEO
            }

        /**
         * Accepts only CONVERSATION_JOIN or CONVERSATION_LEAVE. For example, passing TEXT throws
         * before any Message is built, while CONVERSATION_JOIN yields a message whose content
         * keeps its default.
         */
        fun asConversationJoinOrLeaveType( conversationId: UUID,
                                           interlocutorId: UUID,
                                           type:MessageType) =
            if(type!=CONVERSATION_LEAVE && type!=CONVERSATION_JOIN)
                throw ShitHappensException("This builder method expects to get Message Types only JOIN or LEAVE.")
            else
            Message().apply {
                id = UUID.randomUUID()
                createdOn = DateTime.now(DateTimeZone.UTC)
                this.conversationId = conversationId
                this.interlocutorId = interlocutorId
                // this.type is needed because the parameter named type hides the property inside
                // apply.
                this.type = type
            }


    }

}
