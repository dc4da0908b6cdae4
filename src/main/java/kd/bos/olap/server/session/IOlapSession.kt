package kd.bos.olap.server.session

import java.io.Closeable

import kd.bos.olap.server.executor.AbstractCommandExecutor

/**
 * A client session: the logged-in user, the sandbox, the running command and the transaction.
 */
interface IOlapSession : Closeable {
    val id: Long

    /**
     * With autoCommit off, a write transaction stays open across commands until commit or rollback.
     */
    var autoCommit: Boolean

    var sandBoxIdentity: String?

    var currentCommand: AbstractCommandExecutor?

    val transactionHandler: TransactionHandler

    fun login(sessionInfo: SessionInfo)

    fun logout()

    fun assertAction(action: String)

    fun cancel()
}
