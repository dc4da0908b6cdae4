/*
 * Runs a computing command on the current cube inside a write transaction. Afterwards, when
 * transaction logging is on and the run is not tied to a sandbox, it appends the command to the
 * transaction log. Timeouts, sandboxes and profiling are enabled through the flags it overrides.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class ComputingCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    /**
     * Caches the command's string form, so commandStr converts the command only once; the apply
     * block stores the result on first access.
     */
    private var _cmdStr:String? = null

    override val commandStr: String get()  =_cmdStr ?: command.toString().apply { _cmdStr = this }

    override val action: String get() {
        return "cube:computing"
    }

    override val cmdName: String get() {
        return "HttpComputingCommandExecutor"
    }

    override val command: ComputingCommandInfo get() {
        return super.command as ComputingCommandInfo
    }

    override val isSupportedTimeout: Boolean get() {
        return true
    }

    override val isSupportSandbox: Boolean get() {
        return true
    }

    override val isSupportProfile: Boolean get() {
        return true
    }

    override val  transactionType: Int get() {
        return TransactionTypes.WriteTransaction.code
    }

    override fun executeCore(): String {
        server.computing(command, session)
        // write the transaction log only after the computation has been applied
        if (currentServer.isTransactionLogEnabled && !isAssociatedWithSandbox) {
            // Read after computing has run, so the log entry carries the version of the
            // transaction the computation ran in; sandbox-bound runs skip logging entirely.
            val snapshotVersion = olapAgency.session.transactionHandler.currentTransaction.version
            currentServer.transactionLog.write(cubeName, snapshotVersion, traceId, command)
        }

        return true.toString()
    }
}
