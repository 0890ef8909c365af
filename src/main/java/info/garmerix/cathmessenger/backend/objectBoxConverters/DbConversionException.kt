/*
 * Thrown by MessageTypeConverter when a value cannot be converted.
 */
package info.garmerix.cathmessenger.backend.objectBoxConverters

class DbConversionException(message: String): Exception(message)
