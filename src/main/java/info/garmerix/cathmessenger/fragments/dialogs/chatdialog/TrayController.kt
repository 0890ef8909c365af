/*
 * Expands and collapses a tray view supplied by a subclass, animating its height over 500 ms
 * between zero and trayHeight. trayHeight is given in dip and converted to pixels. isExpanded
 * flips only in the animation's end callback. While animationInProgress is set, any open or close
 * request returns without effect. Subclasses hook in through the before and on callbacks.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog

import android.app.Activity
import android.content.Context
import android.view.View
import info.garmerix.cathmessenger.ResizeDirection
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.hideKeyboard
import info.garmerix.cathmessenger.resizeTo

abstract class TrayController(private val context: Context) {

    private var animationInProgress = false
    private var isExpanded = false

    protected abstract val tray: View
    protected abstract val trayHeight: Float

    protected val isClosed : Boolean
        get() {
            return !isExpanded
        }

    protected val isOpened : Boolean
        get() {
            return isExpanded
        }

    protected fun toggleTray() {
        // Decides from the settled state, so a toggle during an animation targets the same end as
        // the running one and is dropped.
        if (isExpanded) {
            closeTray()
        } else {
            openTray()
        }
    }

    private fun openTray() {
        // beforeTrayOpened and the keyboard hiding run even when the request is then dropped
        // because an animation is in progress.
        beforeTrayOpened()
        if (context is Activity) {
            context.hideKeyboard()
        }

        //EXIT if we an animation is going on
        if (animationInProgress) {
            return
        }

        animationInProgress = true
        tray.resizeTo(trayHeight.dipToPixels(context), ResizeDirection.HEIGHT, 500) {
            isExpanded = true
            animationInProgress = false
            onTrayOpened()
        }

    }

    protected fun closeTray() {
        // As with opening, beforeTrayClosed runs even if the close is then dropped.
        beforeTrayClosed()
        //EXIT if we an animation is going on
        if (animationInProgress) {
            return
        }

        animationInProgress = true
        tray.resizeTo(0, ResizeDirection.HEIGHT, 500) {
            isExpanded = false
            animationInProgress = false
            onTrayClosed()
        }
    }


    protected open fun onTrayOpened () {}

    protected open fun beforeTrayOpened () {}

    protected open fun onTrayClosed () {}

    protected open fun beforeTrayClosed () {}
}
