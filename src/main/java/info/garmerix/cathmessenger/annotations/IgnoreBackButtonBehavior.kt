/*
 * Parameterless class marker kept at runtime, so reflection such as isAnnotationPresent in Utils
 * can check for it.
 */
package info.garmerix.cathmessenger.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class IgnoreBackButtonBehavior
