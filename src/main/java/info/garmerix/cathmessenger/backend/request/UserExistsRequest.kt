/*
 * Asks the server, without authentication, whether a username exists, and reads the reply as a
 * Boolean.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb

data class UserExistsRequest(private val username: String) : IRequest<Boolean> {
	override val restVerb: RestVerb = RestVerb.GET
	/**
	 * For the username abc, the route is users/abc/exists.
	 */
	override val route: String = "users/" + username + "/exists"
	override val typeOut: Class<Boolean> = Boolean::class.java
	override val requiresAuthentication: Boolean = false
}
