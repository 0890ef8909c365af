package info.garmerix.cathmessenger

import java.util.Timer

/**
 * Any class that implements this interface acknowledges that it needs a timer to be performed.
 */
interface INeedATimer {
    /**
     * The implementer owns this timer; var lets it be replaced.
     */
    var timer: Timer?
}
