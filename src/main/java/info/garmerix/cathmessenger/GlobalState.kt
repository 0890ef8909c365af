/*
 * Sets up app-wide state when the process starts. onCreate opens the object box store, builds the
 * two Dagger component graphs and injects this application with both. It then starts the
 * controller singletons and registers a connectivity receiver. The graphs and the application
 * instance are published through companion lateinit fields so other code can reach them
 * statically. Reading any of them before onCreate has assigned it throws.
 */
package info.garmerix.cathmessenger

import android.content.IntentFilter

import androidx.multidex.MultiDexApplication

import info.garmerix.cathmessenger.backend.servicebus.ServiceBus
import info.garmerix.cathmessenger.broadcastreceivers.NetworkChangeReceiver
import info.garmerix.cathmessenger.dependencyinjection.DaggerProvidersComponent
import info.garmerix.cathmessenger.dependencyinjection.DaggerServicesComponent
import info.garmerix.cathmessenger.dependencyinjection.ProvidersComponent
import info.garmerix.cathmessenger.dependencyinjection.ProvidersModule
import info.garmerix.cathmessenger.dependencyinjection.ServicesComponent
import info.garmerix.cathmessenger.dependencyinjection.ServicesModule
import info.garmerix.cathmessenger.replayactions.ReplayActionsController
import info.garmerix.cathmessenger.statusbar.StatusBarNotificationsController
import info.garmerix.cathmessenger.sync.SyncController

import io.objectbox.BoxStore

class GlobalState: MultiDexApplication() {
    /**
     * Null until onCreate builds the store, which is named "DB" and tied to this application
     * context.
     */
    var boxStore: BoxStore? = null

    override fun onCreate() {
        super.onCreate()

        // Init object box.
        boxStore = MyObjectBox.builder()
            .name("DB")
            .androidContext(this).build()

        // First create the graphs ...
        providersComponentGraph = DaggerProvidersComponent.builder()
            .providersModule(ProvidersModule(this))
            .build()

        servicesComponentGraph = DaggerServicesComponent.builder()
            .servicesModule(ServicesModule(this))
            .build()

        // Both graphs are built before either inject call.
        providersComponentGraph.inject(this)

        servicesComponentGraph.inject(this)

        initSingletons()

        // Listen for connectivity changes
        registerNetworkChangeReceiver()

        // Assigned last. getDeviceToken falls back to this field when its cache is empty, so
        // calling it during the earlier steps would hit an uninitialised lateinit and throw.
        globalContext = this

    }

    private fun initSingletons() {
        // Init ServiceBus singleton
        ServiceBus.init(this)

        // Init "Replay actions" job
        ReplayActionsController.init(this)

        // Init the status bar notifications manager singleton
        StatusBarNotificationsController.init(this)

        SyncController.init(this)
    }

    private fun registerNetworkChangeReceiver() {
        val networkChangesIntentFilter = IntentFilter()
        // The receiver is registered at runtime with this action string.
        networkChangesIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(NetworkChangeReceiver(), networkChangesIntentFilter)
    }

    companion object {

        @JvmStatic
        lateinit var globalContext: GlobalState

        @JvmStatic
        lateinit var providersComponentGraph: ProvidersComponent

        @JvmStatic
        lateinit var servicesComponentGraph: ServicesComponent

    }
}
