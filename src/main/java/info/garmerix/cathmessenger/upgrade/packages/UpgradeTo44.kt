package info.garmerix.cathmessenger.upgrade.packages

import android.content.Context
import info.garmerix.cathmessenger.sync.ISyncControllerCallbacks
import info.garmerix.cathmessenger.upgrade.IKnowHowToUpgrade

class UpgradeTo44(
    private val context: Context
) : IKnowHowToUpgrade, ISyncControllerCallbacks {
    override var onFinished: () -> Unit = {}

    override fun performUpgrade() {
        // Marks the FCM token as not registered; apply() writes in the background, so onFinished
        // may run first.
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit().putBoolean("fcm_token_registered", false).apply()
        onFinished.invoke()
    }

}
