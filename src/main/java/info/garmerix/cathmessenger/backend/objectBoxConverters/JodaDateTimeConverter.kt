/*
 * Stores Joda DateTime values in ObjectBox as epoch milliseconds and rebuilds them on read. A null
 * in either direction throws ShitHappensException.
 */
package info.garmerix.cathmessenger.backend.objectBoxConverters

import info.garmerix.cathmessenger.exceptions.ShitHappensException

import io.objectbox.converter.PropertyConverter

import org.joda.time.DateTime

class JodaDateTimeConverter: PropertyConverter<DateTime, Long> {
    override fun convertToDatabaseValue(entityProperty: DateTime?): Long? {
        if (entityProperty == null) throw ShitHappensException("There was a null value provided for serialization to database")
        return entityProperty.millis
    }

    override fun convertToEntityProperty(databaseValue: Long?): DateTime? {
        if (databaseValue == null) throw ShitHappensException("There was a null value for datetime in database")
        // The instant survives the round trip, but the rebuilt DateTime uses the default time
        // zone, not the original one.
        return DateTime(databaseValue)
    }

}
