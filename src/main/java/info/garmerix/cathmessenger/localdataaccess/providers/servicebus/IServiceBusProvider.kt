/*
 * Defines the storage operations for service bus entries: create them, update their result or
 * state by id, list pending ones, and remove them.
 */
package info.garmerix.cathmessenger.localdataaccess.providers.servicebus

import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry
import info.garmerix.cathmessenger.exceptions.ShitHappensException

interface IServiceBusProvider {

    fun create(entry: ServiceBusEntry)

    fun updateResult(id: Long, result: String)

    fun updateState(id: Long, state: String)

    fun getAvailableEntries(): List<ServiceBusEntry>

    /**
     * Throws when no entry exists with the given id.
     */
    @Throws(ShitHappensException::class)
    fun remove(id: Long)
}
