/*
 * Contract for one upgrade step that reports completion through onFinished.
 */
package info.garmerix.cathmessenger.upgrade

interface IKnowHowToUpgrade {
    var onFinished: () -> Unit
    fun performUpgrade()
}
