/*
 * An Exception subclass that carries only a message text.
 */
package info.garmerix.cathmessenger.replayactions

class ReplayActionException(message: String) : Exception(message)
