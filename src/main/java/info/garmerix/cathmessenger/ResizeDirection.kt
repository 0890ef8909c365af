/*
 * Picks the dimension ResizeAnimation changes: HEIGHT sets the height, otherwise the width.
 */
package info.garmerix.cathmessenger

enum class ResizeDirection {
    HEIGHT, WIDTH,
}
