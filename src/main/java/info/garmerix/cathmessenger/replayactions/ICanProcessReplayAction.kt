/*
 * Contract for a replay-action processor that reports its outcome through two callbacks.
 */
package info.garmerix.cathmessenger.replayactions

interface ICanProcessReplayAction {
    fun process()
    var onFinished: (Any) -> Unit
    var onFail: ((Exception) -> Unit)
}
