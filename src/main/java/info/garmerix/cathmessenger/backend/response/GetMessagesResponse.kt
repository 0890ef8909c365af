/*
 * Response wrapper for a list of messages, empty by default.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

class GetMessagesResponse {
    @Expose
    var messages: ArrayList<GetMessageResponse> = arrayListOf()
}
