/*
 * Shared helpers used across the app: class-annotation lookups by reflection, default-value
 * factories, a Gson setup for DateTime and ByteArray, view-tree walking and cross-fade animation,
 * a debounce timer, random key generation and exception swallowing. isAnnotationPresent delegates
 * to getAnnotation, and generateSecureKey builds on stringEmpty. Only executeNotOftenThan keeps
 * state between calls, and it stores that state on the INeedATimer it is given.
 */
package info.garmerix.cathmessenger

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import info.garmerix.cathmessenger.backend.jsonConversionTypeAdapters.ByteArrayJsonTypeAdapter
import info.garmerix.cathmessenger.backend.jsonConversionTypeAdapters.JodaJsonTypeAdapter

import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.joda.time.DateTime

/**
 * get first annotation of instance type that is assigned to the class.
 */
inline fun <reified TAnnotation> getAnnotation(instance: Any): TAnnotation? {
    // Matches the exact annotation class on the instance's runtime class, so the first match in
    // declaration order wins and null comes back when there is none.
    return instance::class.annotations
            .firstOrNull { it.annotationClass == TAnnotation::class } as TAnnotation?
}

/**
 * get all annotations of instance type that are assigned to the class.
 */
inline fun <reified TAnnotation> getAnnotations(instance: Any): List<TAnnotation> {
    return instance::class.annotations
            .filter { it.annotationClass == TAnnotation::class }
            .map { it as TAnnotation }
}

/**
 * check whether annotation of instance type is assigned
 */
inline fun <reified TAnnotation> isAnnotationPresent(instance: Any) =
        getAnnotation<TAnnotation?>(instance) != null

fun emptyByteArray(): ByteArray {
    return byteArrayOf()
}

fun stringEmpty(): String {
    return String()
}

fun uuidEmpty(): UUID {
    return UUID.fromString("00000000-0000-0000-0000-000000000000")
}

fun dateTimeMinValue(): DateTime {
    return DateTime(0)
}

fun getGson(forceExposeAnnotation: Boolean): Gson {
    val builder = GsonBuilder()

    if (forceExposeAnnotation) {
        builder.excludeFieldsWithoutExposeAnnotation()
    }
    return builder
            .registerTypeAdapter(DateTime::class.java, JodaJsonTypeAdapter())
            .registerTypeAdapter(ByteArray::class.java, ByteArrayJsonTypeAdapter())
            .create()
}

/**
 * Depth-first walk with each parent listed before its children: a group with two leaf children
 * gives [group, child0, child1], and a leaf or an empty group gives just itself.
 */
fun getAllViews(view: View): List<View> {
    if (view !is ViewGroup || view.childCount == 0) {
        return mutableListOf(view)
    }

    val result = mutableListOf(view as View)
    for (i in 0..view.childCount - 1) {
        result += getAllViews(view.getChildAt(i))
    }
    return result;
}

fun crossFadeViews(fadeIn: View, fadeOut: View, duration: Long = 200, whenDone: () -> Unit = {}) {
    // Alpha drops to zero before the view becomes visible, so it does not flash at full opacity.
    fadeIn.setAlpha(0f)
    fadeIn.visibility = View.VISIBLE

    // Clearing the listener drops any end callback that an earlier animation left on this view's
    // reused animator.
    fadeIn.animate()
            .alpha(1f)
            .setDuration(duration)
            .setListener(null);

    fadeOut.animate()
            .alpha(0f)
            .setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fadeOut.visibility = View.GONE
                    whenDone()
                }
            })
}

/**
 * Debounce: each call cancels the pending timer on the instance and schedules a new one, so calls
 * closer together than lookupTime ms run only the last callback, on the Timer's background thread.
 */
fun executeNotOftenThan(instance: INeedATimer, lookupTime: Long, callback: () -> Unit) {
    if (instance.timer != null) {
        instance.timer?.cancel()
        instance.timer?.purge()
        instance.timer = null
    }

    instance.timer = Timer()
    instance.timer?.schedule(
            object : TimerTask() { override fun run() { callback() } },
            lookupTime
    )
}

/**
 * Each of the keySize characters is picked by SecureRandom from the 77-character string below; a
 * keySize of 0 gives an empty string.
 */
fun generateSecureKey(keySize: Int = 25): String {
    val secureRandom = SecureRandom()
    var result = stringEmpty()
    var remaining = keySize
    while (remaining != 0) {
        result += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!@#\$%^&*()_+?><"[secureRandom.nextInt(77)]
        remaining--
    }
    return result
}

/**
 * Only Exception subclasses are swallowed; Errors still propagate.
 */
fun suppressAnyException(action: () -> Unit) {
    try {
        action()
    }
    catch (ignore: Exception) {
    }
}
