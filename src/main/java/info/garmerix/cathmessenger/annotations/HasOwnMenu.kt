/*
 * Runtime-retained class annotation carrying a menu id, which getAnnotation in Utils can read back
 * through reflection.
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
annotation class HasOwnMenu(val menuId: Int)
