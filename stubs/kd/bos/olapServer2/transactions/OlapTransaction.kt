// Stand-in for the engine library: a transaction on one cube, whose changes stay apart until commit.
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.server.Cube
import kd.bos.olapServer2.server.CubeChange
import kd.bos.olapServer2.server.OlapServer

/** Reads see [view]: the cube as it was at begin, plus this transaction's own changes. */
class OlapTransaction internal constructor(
    private val server: OlapServer,
    val id: Long,
    val cubeName: String,
    val type: TransactionTypes,
    val version: Long,
    internal var view: Cube
) {
    internal val changes = ArrayList<CubeChange>()
    private var ownView = false
    private var open = true

    internal fun record(newChanges: List<CubeChange>) {
        check(open) { "Transaction $id is already finished" }
        check(type != TransactionTypes.NoneTransaction && type != TransactionTypes.ReadOnlyTransaction) { "A $type can not change cube $cubeName" }
        if (!ownView) {
            view = view.copy()
            ownView = true
        }
        changes.addAll(newChanges)
        newChanges.forEach { it.applyTo(view) }
    }

    /** Applies the changes to the cube, bumps its version and logs them to the redo log. */
    fun commit() {
        check(open) { "Transaction $id is already finished" }
        open = false
        server.commit(this)
    }

    fun rollback() {
        open = false
        changes.clear()
    }
}
