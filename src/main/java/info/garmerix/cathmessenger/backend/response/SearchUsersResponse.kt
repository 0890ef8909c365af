/*
 * Response wrapper holding the user search results as an immutable list.
 */
package info.garmerix.cathmessenger.backend.response

import com.google.gson.annotations.Expose

import info.garmerix.cathmessenger.models.UserSearchResult

data class SearchUsersResponse(
    @Expose
    val result: List<UserSearchResult>
)
