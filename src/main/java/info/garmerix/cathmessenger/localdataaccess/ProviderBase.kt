package info.garmerix.cathmessenger.localdataaccess

import android.content.Context

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.exceptions.ShitHappensException

import io.objectbox.BoxStore

/**
 * Base of the ObjectBox providers. The store is read from GlobalState on each use, so a provider
 * may be built before the store is.
 */
abstract class ProviderBase(protected val context: Context) {

    protected val boxStore: BoxStore
        get() = (context as GlobalState).boxStore
                ?: throw ShitHappensException("ObjectBox store is not initialised yet.")
}
