/*
 * Reuses the register request for a conversation and changes only the verb to DELETE, keeping
 * whatever route and settings the parent defines.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID

class DeregisterConversationActiveDeviceRequest(
	conversationId: UUID
) : RegisterConversationActiveDeviceRequest(conversationId) {
    // Overriding the 'restVerb' property to return RestVerb.DELETE
	override val restVerb: RestVerb
		get() = RestVerb.DELETE
}
