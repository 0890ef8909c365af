/*
 * Holds one queued request as the provider stores it: its JSON payload, class name, state, error
 * text and correlation id.
 */
package info.garmerix.cathmessenger.backend.servicebus

import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class ServiceBusEntry {

    var id = 0L

    var payload: String = stringEmpty()

    var requestClass: String = stringEmpty()

    var state: String = stringEmpty()

    var result: String = stringEmpty()

    var correlationId: UUID = uuidEmpty()

}
