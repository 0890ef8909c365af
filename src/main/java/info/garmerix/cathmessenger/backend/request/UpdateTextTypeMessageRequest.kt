/*
 * Reuses the text message body and the message route, but sends them with PUT.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.RestVerb

class UpdateTextTypeMessageRequest : SendTextTypeMessageRequest() {
	@Transient
	override val restVerb: RestVerb = RestVerb.PUT
}
