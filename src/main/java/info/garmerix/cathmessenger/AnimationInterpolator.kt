/*
 * Enumerates animation interpolator choices; FAST_OUT_SLOW_IN is the only one defined.
 */
package info.garmerix.cathmessenger

enum class AnimationInterpolator {
    FAST_OUT_SLOW_IN,
}
