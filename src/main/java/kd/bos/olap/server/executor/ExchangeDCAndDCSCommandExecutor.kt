/*
 * Swaps cube dimensions between two request lists, toDynamicCalcDims and
 * toDynamicCalcAndStoreDims, each given as a comma-separated string. executeCore parses both lists
 * and pushes a new OlapServerContext around the server call. It returns "true" when the exchange
 * does not throw.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.transactions.TransactionTypes

class ExchangeDCAndDCSCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"exchangeDCAndDCS.v1\"}"

    override val action: String
        get() = "olap:exchangeDCAndDCS"

    override val cmdName: String
        get() = "HttpExchangeDCAndDCSCommandExecutor"

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override val isSupportedTimeout: Boolean get() {
        return true
    }

    override val transactionType: Int = TransactionTypes.MetadataTransaction.code

    override fun executeCore(): String {
        val toDynamicCalcDims = olapAgency.request.getProperty("toDynamicCalcDims")
        val toDynamicCalcAndStoreDims = olapAgency.request.getProperty("toDynamicCalcAndStoreDims")
        // One list may be blank, and it then becomes an empty list, but both cannot be blank. A
        // value of only whitespace counts as blank.
        if (toDynamicCalcDims.isBlank() && toDynamicCalcAndStoreDims.isBlank()) {
            throw RuntimeException("Parameters all is blank, please specify dimensions.")
        }
        // split does not trim, so "a, b" yields "a" and " b".
        val toDynamicCalc = if (toDynamicCalcDims.isBlank()) listOf() else toDynamicCalcDims.split(",")
        val toDynamicCalcAndStore = if (toDynamicCalcAndStoreDims.isBlank()) listOf() else toDynamicCalcAndStoreDims.split(",")
        val context = OlapServerContext()
        // A cache rebuild is requested only when this server reports itself as master.
        context.isCacheRebuild = server.isMaster
        try {
            OlapContext.push(context)
            server.exchangeDCAndDCS(session, cubeName, toDynamicCalc, toDynamicCalcAndStore)
        } finally {
            // pop is in finally, so the context is removed even when the exchange throws.
            OlapContext.pop(context)
        }
        return "true"
    }
}
