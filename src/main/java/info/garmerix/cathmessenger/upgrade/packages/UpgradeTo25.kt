/*
 * If userLoggedInExists is true, this step starts a sync and finishes when onSyncCompleted is
 * called; otherwise it calls onFinished straight away.
 */
package info.garmerix.cathmessenger.upgrade.packages

import android.content.Context
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.sync.SyncController
import info.garmerix.cathmessenger.upgrade.IKnowHowToUpgrade
import info.garmerix.cathmessenger.userLoggedInExists

class UpgradeTo25(
    private val context: Context
) : IKnowHowToUpgrade, ISyncControllerCallbacks {
    override var onFinished: () -> Unit = {}

    override fun performUpgrade() {
        if (userLoggedInExists(context)) {
            // Subscribing before start means a completion reported during start still reaches this
            // object.
            SyncController.instance.subscribe(this)
            SyncController.instance.start()
        } else {
            onFinished.invoke()
        }
    }

    override fun onSyncCompleted() {
        // Removed before onFinished so any further sync completion does not finish this step
        // twice.
        SyncController.instance.unsubscribe(this)
        onFinished.invoke()
    }
}
