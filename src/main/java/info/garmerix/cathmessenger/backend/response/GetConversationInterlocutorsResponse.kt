/*
 * Response wrapper holding the conversation's participant list, empty until Gson fills it.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

class GetConversationInterlocutorsResponse {
    @Expose
    var interlocutors: ArrayList<ConversationInterlocutorResponse> = arrayListOf()
}
