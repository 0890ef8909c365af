/*
 * Response wrapper for the replay actions list, empty when the JSON has none.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.models.ReplayAction

class GetReplayActionsResponse {
    @Expose
    var replayActions: ArrayList<ReplayAction> = arrayListOf()
}
