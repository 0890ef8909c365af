/*
 * Broadcasts app-wide events, in subscription order, to a process-wide list of IGlobalEvents
 * listeners held in the companion object.
 */
package info.garmerix.cathmessenger.event

import android.util.Log

class GlobalEventDispatcher {

    companion object {
        private val subscribers = mutableListOf<IGlobalEvents>()

        fun subscribe(callbacks: IGlobalEvents) {
            // Subscribing an equal listener again does nothing, so each listener runs at most once
            // per dispatch.
            if(subscribers.contains(callbacks)) return

            Log.i("GlobalEventHandler", "new subscriber $callbacks.")
            subscribers.add(callbacks)
        }

        fun unsubscribe(callbacks: IGlobalEvents) {
            Log.i("GlobalEventHandler", "removed subscriber $callbacks.")
            subscribers.remove(callbacks)
        }

        fun dispatch(invoker: (IGlobalEvents) -> Unit) {
            // Because the loop runs over a copy, listeners may subscribe or unsubscribe inside a
            // callback, and the change applies from the next dispatch.
            for(subscription in subscribers.toList())
                try {
                    invoker(subscription)
                }
                // subscribers that don't implement the invoked callback are skipped
                catch(ignore: AbstractMethodError) { }
        }
    }
}
