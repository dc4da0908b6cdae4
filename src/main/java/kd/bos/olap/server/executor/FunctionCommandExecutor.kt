/*
 * Runs a cube function command for the session and writes its result as JSON straight to the
 * response stream. Because the payload goes out that way, executeCore returns an empty string
 * instead of the result.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class FunctionCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = command.toString()

    override val action: String
        get() = "cube:query"

    override val cmdName: String
        get() = "HttpFunctionCommandExecutor"

    override val transactionType: Int
        get() = TransactionTypes.NoneTransaction.code or
                TransactionTypes.WriteTransaction.code or
                TransactionTypes.ReadOnlyTransaction.code

    override val isSupportSandbox: Boolean get() {
        return true
    }

    /**
     * The cast throws ClassCastException for any other command type.
     */
    override val command: FunctionCommandInfo
        get() = super.command as FunctionCommandInfo

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        val result = server.executeFunction(command, session)
        JsonHelper.mapper.writeValue(olapAgency.response.outputStream, result)
        return ""
    }
}
