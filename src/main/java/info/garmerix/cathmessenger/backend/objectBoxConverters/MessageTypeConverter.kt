/*
 * Stores MessageType in ObjectBox as the text of toString() and reads it back with valueOf. A null
 * in either direction throws DbConversionException.
 */
package info.garmerix.cathmessenger.backend.objectBoxConverters

import info.garmerix.cathmessenger.models.MessageType

import io.objectbox.converter.PropertyConverter

class MessageTypeConverter: PropertyConverter<MessageType, String> {
    override fun convertToDatabaseValue(entityProperty: MessageType?): String {
        if (entityProperty != null) return entityProperty.toString()
        else throw DbConversionException("Cannot convert enum value $entityProperty.")
    }

    override fun convertToEntityProperty(databaseValue: String?): MessageType {
        // valueOf accepts only an exact constant name, and any other text throws
        // IllegalArgumentException.
        if (databaseValue == null) throw DbConversionException("database value was null.")
        else return MessageType.valueOf(databaseValue)
    }

}
