/*
 * Stores service bus entries in an ObjectBox store. Entries are created, their state and result
 * are rewritten by numeric id, and they are removed once they are no longer needed.
 * getAvailableEntries selects the entries still waiting for work by their state string. The write
 * methods are @Synchronized on this provider instance, but getAvailableEntries is not locked.
 */
package info.garmerix.cathmessenger.localdataaccess.providers.servicebus

import android.content.Context
import info.garmerix.cathmessenger.backend.servicebus.BUS_ENTRY_STATE_FAILED
import info.garmerix.cathmessenger.backend.servicebus.BUS_ENTRY_STATE_READY_TO_PROCESS
import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry
import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry_
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.localdataaccess.ProviderBase

class ServiceBusProvider(context: Context) : ProviderBase(context), IServiceBusProvider {

    override fun getAvailableEntries(): List<ServiceBusEntry> {

        val db = boxStore.boxFor<ServiceBusEntry>(ServiceBusEntry::class.java)

        // Entries whose state is failed are returned together with those ready to process, so they
        // come back on every fetch until their state changes.
        val query = db.query().equal(ServiceBusEntry_.state, BUS_ENTRY_STATE_READY_TO_PROCESS)
                .or()
                .equal(ServiceBusEntry_.state, BUS_ENTRY_STATE_FAILED)
                .build()

        return query.find()
    }

    @Synchronized
    override fun create(entry: ServiceBusEntry) {
        val db = boxStore.boxFor<ServiceBusEntry>(ServiceBusEntry::class.java)
        db.put(entry)
    }

    @Synchronized
    override fun updateResult(id: Long, result: String) {
        val db = boxStore.boxFor<ServiceBusEntry>(ServiceBusEntry::class.java)

        // Each update loads the whole entry, changes one field and writes it back.
        val item = db.get(id)

        item.result = result

        db.put(item)
    }

    @Synchronized
    override fun updateState(id: Long, state: String) {

        val db = boxStore.boxFor<ServiceBusEntry>(ServiceBusEntry::class.java)

        val item = db.get(id)

        item.state = state

        db.put(item)
    }

    @Synchronized
    @Throws(ShitHappensException::class)
    override fun remove(id: Long) {
        val db = boxStore.boxFor<ServiceBusEntry>(ServiceBusEntry::class.java)

        // The entry is checked for existence first, so removing an unknown id raises
        // ShitHappensException.
        if (db.get(id) == null) {
            throw ShitHappensException("Entity with id $id does not exists, thus cannot be deleted.")
        }

        db.remove(id)
    }
}
