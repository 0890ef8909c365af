/*
 * Brings stored data up to the installed app version by running one upgrade step per version code.
 * It starts after the last applied upgrade and ends at the current version code. Each step is a
 * class loaded by name that signals completion through onFinished, which chains to the next step;
 * steps that cannot be loaded are skipped. Once every step has finished, the current version code
 * is persisted and whenDone is called.
 */
package info.garmerix.cathmessenger.services

import android.content.Context
import android.util.Log
import info.garmerix.cathmessenger.appsettings.settings.LastAppliedUpgradeToVersionSetting
import info.garmerix.cathmessenger.get
import info.garmerix.cathmessenger.persist
import info.garmerix.cathmessenger.services.interfaces.IUpgradeService
import info.garmerix.cathmessenger.upgrade.IKnowHowToUpgrade
import java.lang.reflect.InvocationTargetException

class UpgradeService(
    private val context: Context
) : IUpgradeService {

    private var startingVersionCode: Int = 0

    init {
        // Fixed at construction. For example, a stored value of 5 gives a first step of 6.
        startingVersionCode = lastKnownUpgradedVersion + 1
    }

    private val upgradeRequired: Boolean
        get() = lastKnownUpgradedVersion < currentVersionCode

    /**
     * A stored 0 is replaced by the current version code, but 0 is still returned this once. On a
     * fresh install with code 10, the constructor sees 0, and the later upgradeRequired check
     * reads 10 and runs no upgrades.
     */
    private val lastKnownUpgradedVersion: Int
        get() {
            val version = LastAppliedUpgradeToVersionSetting().get(context)
            if (version == 0) {
                LastAppliedUpgradeToVersionSetting(currentVersionCode).persist(context)
            }
            return version
        }

    private val currentVersionCode: Int
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    override fun performUpgradesIfRequired(whenDone: () -> Unit) {
        if (!upgradeRequired) {
            Log.i(SERVICE_TAG, "No necessary upgrades was found.")
            whenDone()
            return
        }

        // Both values are read again from settings and the package manager each time they are
        // used.
        Log.i(SERVICE_TAG, "Found ${currentVersionCode - lastKnownUpgradedVersion} necessary upgrades.")
        Log.i(SERVICE_TAG, "Last applied version code is $lastKnownUpgradedVersion. Will start from $startingVersionCode.")

        startProcessing(whenDone)
    }

    private fun startProcessing(whenDone: () -> Unit) {
        // Runs after each step. For example, with last applied 5 and current 7, UpgradeTo6 runs,
        // then UpgradeTo7, and then 7 is persisted and whenDone is called.
        val processUpgrade = {
            Log.i(SERVICE_TAG, "Finished upgrade for version code $startingVersionCode.")
            if (startingVersionCode >= currentVersionCode) {
                Log.i(SERVICE_TAG, "Finished all upgrades. Returning to the caller...")
                LastAppliedUpgradeToVersionSetting(currentVersionCode).persist(context)
                whenDone.invoke()
            } else {
                startingVersionCode++
                startProcessing(whenDone)
            }
        }

        try {
            // Upgrade steps are looked up by name: one UpgradeTo<versionCode> class per version
            val upgradeClassName = "info.garmerix.cathmessenger.upgrade.packages.UpgradeTo$startingVersionCode"
            // The step class must have a public constructor taking a Context.
            val upgrade = Class.forName(upgradeClassName).getConstructor(Context::class.java).newInstance(context)
            (upgrade as IKnowHowToUpgrade).let {
                // The step must invoke onFinished itself; if it never does, the chain stops and
                // whenDone is not called.
                it.onFinished = { processUpgrade() }
                Log.i(SERVICE_TAG, "Performing upgrade for version code $startingVersionCode.")
                it.performUpgrade()
            }
        } catch (exception: Exception) {
            // Reflection failures count as having no step for this version and move on to the next
            // one. Any other exception, including one thrown by performUpgrade or by the cast,
            // propagates to the caller.
            when (exception) {
                is InstantiationException,
                is IllegalAccessException,
                is InvocationTargetException,
                is NoSuchMethodException,
                is ClassNotFoundException -> {
                    Log.i(SERVICE_TAG, "Failed to instantiate upgrade class for version code $startingVersionCode.")
                    processUpgrade.invoke()
                }
                else -> throw exception
            }
        }
    }
}

private const val SERVICE_TAG = "Upgrader"
