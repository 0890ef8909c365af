/*
 * Exception type that carries only a message string.
 */
package info.garmerix.cathmessenger.exceptions

class ShitHappensException(message: String) : Exception(message)
