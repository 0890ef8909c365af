/*
 * Sync start and completion callbacks, both with empty default bodies.
 */
package info.garmerix.cathmessenger.sync

interface ISyncControllerCallbacks {
    fun onSyncStarted() {}
    fun onSyncCompleted() {}
}
