package kd.bos.olap.server.session

import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.transactions.OlapTransaction
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * Keeps at most one open engine transaction per session.
 */
class TransactionHandler(private val rollbackLog: OlapRollbackLogPlugin) {
    @Volatile
    private var _current: OlapTransaction? = null

    fun tryGetCurrentTransaction(): OlapTransaction? = _current

    val currentTransaction: OlapTransaction
        get() = _current ?: throw IllegalStateException("There is no open transaction.")

    fun isInTransaction(): Boolean = _current != null

    /**
     * Reuses the open transaction when it is on the same cube and satisfies the required level,
     * otherwise begins one. An open transaction that does not fit must be committed or rolled
     * back first.
     */
    fun tryBegin(server: HttpOlapServer, transactionType: Int, cubeName: String): OlapTransaction {
        val current = _current
        if (current != null) {
            if (current.cubeName == cubeName && TransactionTypes.match(transactionType, current.type)) {
                return current
            }
            throw IllegalStateException("A ${current.type.name} on cube ${current.cubeName} is still open, commit or roll it back first.")
        }
        return server.olapServer.beginTransaction(cubeName, transactionType).also { _current = it }
    }

    fun tryCommit() {
        if (_current != null) {
            commit()
        }
    }

    /**
     * The transaction stays current when its commit fails, so that the caller can roll it back.
     */
    fun commit() {
        currentTransaction.commit()
        _current = null
    }

    /**
     * Does nothing without an open transaction. The id of a rolled-back transaction is written to
     * the cube's rollback log.
     */
    fun rollback() {
        val current = _current ?: return
        try {
            current.rollback()
        } finally {
            _current = null
        }
        rollbackLog.write(current.cubeName, current.id)
    }
}
