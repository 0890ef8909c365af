/*
 * Describes an authenticated GET to users/search that puts the search term into the query string
 * and reads the reply as a SearchUsersResponse; the term is form-encoded once, at construction, so
 * "red fox" becomes users/search?searchTerm=red+fox.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.SearchUsersResponse
import java.net.URLEncoder

class SearchUsersRequest(searchTerm: String) : IRequest<SearchUsersResponse> {
    override val restVerb: RestVerb
        get() = RestVerb.GET
    // The term is encoded so characters like '&' or '#' stay part of the query value
    override val route: String = "users/search?searchTerm=" + URLEncoder.encode(searchTerm, "UTF-8")
    override val typeOut: Class<SearchUsersResponse>
        get() = SearchUsersResponse::class.java

    override val requiresAuthentication: Boolean
        get() = true
}
