/*
 * Base class for the app's custom views. During construction it reads the subclass's
 * @BindsToLayout annotation by Kotlin reflection, inflates that layout into itself, then calls
 * onInflateFinished. Because this happens in the base init, subclass init blocks can already find
 * their child views.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout

import info.garmerix.cathmessenger.annotations.BindsToLayout

abstract class CustomControl(private val activity: Activity) : FrameLayout(activity) {
    init {
        inflate()
    }

    // Inflates the layout named by the subclass's @BindsToLayout annotation into this view
    private fun inflate() {
        val layout = this::class.annotations.filterIsInstance<BindsToLayout>().firstOrNull() ?: throw RuntimeException("Please provide @BindToLayout annotation on CustomControl")
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(layout.layoutId, this)

        onInflateFinished()
    }

    protected fun onUi(action: () -> Unit) = activity.runOnUiThread(action)

    /**
     * This runs inside the base constructor, before subclass property initializers have run.
     */
    protected open fun onInflateFinished() {}
}
