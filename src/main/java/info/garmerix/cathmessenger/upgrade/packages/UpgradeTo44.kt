/*
 * Sets the FCM token registration preference entry to false, then reports completion immediately,
 * with no sync involved.
 */
package info.garmerix.cathmessenger.upgrade.packages

import android.content.Context
import info.garmerix.cathmessenger.FCM_TOKEN_REGISTRATION_STATE_SHARED_PREFERENCE_ENTRY
import info.garmerix.cathmessenger.SHARED_PREFERENCE_NAME
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.upgrade.IKnowHowToUpgrade

class UpgradeTo44(
    private val context: Context
) : IKnowHowToUpgrade, ISyncControllerCallbacks {
    override var onFinished: () -> Unit = {}

    override fun performUpgrade() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers see false before onFinished runs.
        context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(FCM_TOKEN_REGISTRATION_STATE_SHARED_PREFERENCE_ENTRY, false).apply()
        onFinished.invoke()
    }

}
