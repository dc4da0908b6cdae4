// Stand-in for the engine library: a token cancelled once the node has written anything newer.
package kd.bos.olapServer2.common

import kd.bos.olapServer2.server.ReplicationNode

class LSNChangeable(private val node: ReplicationNode) : ICancellable {
    private val startLsn = node.lsn

    @Volatile
    private var cancelled = false

    override val isCancelled: Boolean get() = cancelled || node.lsn != startLsn

    override fun cancel() {
        cancelled = true
    }
}
