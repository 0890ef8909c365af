/*
 * Maps UUID to a string column for ObjectBox, writing null as stringEmpty() and reading null or
 * empty text back as uuidEmpty().
 */
package info.garmerix.cathmessenger.backend.objectBoxConverters

import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.uuidEmpty

import io.objectbox.converter.PropertyConverter

import java.util.UUID

class UUIDConverter: PropertyConverter<UUID, String> {
    override fun convertToDatabaseValue(entityProperty: UUID?): String {
        if (entityProperty == null) return stringEmpty()
        return entityProperty.toString()
    }

    override fun convertToEntityProperty(databaseValue: String?): UUID {
        // After a round trip, a null becomes uuidEmpty() rather than null, and malformed text
        // makes UUID.fromString throw.
        return if (databaseValue.isNullOrEmpty()) uuidEmpty()
        else UUID.fromString(databaseValue)
    }
}
