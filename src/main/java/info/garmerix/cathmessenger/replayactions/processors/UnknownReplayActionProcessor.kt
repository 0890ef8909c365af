/*
 * Fallback for replay actions this version does not recognise: process reports failure at once
 * through onFail and never calls onFinished.
 */
package info.garmerix.cathmessenger.replayactions.processors

import info.garmerix.cathmessenger.replayactions.ICanProcessReplayAction
import info.garmerix.cathmessenger.replayactions.ReplayActionException

class UnknownReplayActionProcessor : ICanProcessReplayAction {
    override var onFinished: (Any) -> Unit = { }
    override var onFail: (Exception) -> Unit = { }

    override fun process() =
            onFail(ReplayActionException("Not really failed, but the ReplayAction is unknown on this version."))
}
