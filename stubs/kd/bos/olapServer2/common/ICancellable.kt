// Stand-in for the engine library: a cancellation flag that engine loops check.
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

interface ICancellable {
    val isCancelled: Boolean

    fun cancel()

    /** Throws the matching [CancellationException] once cancelled. */
    fun checkCancelled() {
        if (isCancelled) throw CancellationException("The command was cancelled")
    }
}
