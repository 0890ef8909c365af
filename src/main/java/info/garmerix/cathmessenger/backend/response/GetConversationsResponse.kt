/*
 * Response wrapper for a list of conversation records, empty by default.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

class GetConversationsResponse {
    @Expose
    var conversations: ArrayList<GetConversationResponse> = arrayListOf()
}
