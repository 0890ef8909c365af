package info.garmerix.cathmessenger

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeAnimation constructor(private val mView: View, private val mTargetDimension: Int, private val mDirection: ResizeDirection): Animation() {
    constructor(view: View, targetDimension: Int, direction: ResizeDirection, duration: Int): this(view, targetDimension, direction) {
        this.duration = duration.toLong()
    }

    /**
     * Read once at construction. Before the view is laid out this is 0, so create the animation
     * after layout.
     */
    private val mStartDimension: Int = if (mDirection == ResizeDirection.HEIGHT) mView.height else mView.width

    /**
     * This is a linear blend from start to target. For example, going from 100 to 300 at time 0.5
     * gives 200, truncated to Int.
     */
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if(mDirection == ResizeDirection.HEIGHT) {
            // Do work to set the height of the view
            mView.layoutParams.height = (mStartDimension + (mTargetDimension - mStartDimension) * interpolatedTime).toInt()
            mView.requestLayout()
        } else {
            // Do work to set the width of the view
            mView.layoutParams.width = (mStartDimension + (mTargetDimension - mStartDimension) * interpolatedTime).toInt()
            mView.requestLayout()

        }
    }

    override fun start() {
        // Kick off the animation with the settings configured on this object
        mView.startAnimation(this)
    }

    /**
     * True because layout params are rewritten on every frame, which changes the view's bounds.
     */
    override fun willChangeBounds(): Boolean {
        return true
    }
}
