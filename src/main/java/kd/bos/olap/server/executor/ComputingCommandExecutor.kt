package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class ComputingCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    private var _cmdStr:String? = null

    override fun getCommandStr(): String  =_cmdStr ?: command.toString().apply { _cmdStr = this }

    override fun getAction(): String {
        return "cube:computing"
    }

    override fun getCmdName(): String {
        return "HttpComputingCommandExecutor"
    }

    override fun getCommand(): ComputingCommandInfo {
        return super.getCommand() as ComputingCommandInfo
    }

    override fun isSupportedTimeout(): Boolean {
        return true
    }

    override fun isSupportSandbox(): Boolean {
        return true
    }

    override fun isSupportProfile(): Boolean {
        return true
    }

    override fun  getTransactionType(): Int {
        return TransactionTypes.WriteTransaction.code
    }

    override fun executeCore(): String {
        server.computing(command, session)
        // write the transaction log only after the computation has been applied
        if (currentServer.isTransactionLogEnabled && !isAssociatedWithSandbox) {
            val snapshotVersion = olapAgency.session.transactionHandler.currentTransaction.version
            currentServer.transactionLog.write(cubeName, snapshotVersion, traceId, command)
        }

        return true.toString()
    }
}
