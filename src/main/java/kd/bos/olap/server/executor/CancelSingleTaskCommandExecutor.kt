/*
 * Cancels one task of the current cube, identified by the partitionId and taskId request
 * properties, and returns "true". The flags it overrides let this executor itself be cancelled or
 * time out.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelSingleTaskCommandExecutor(
    currentServer: HttpOlapServer,
    olapAgency: OlapAgency
) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return "{\"type\":\"cancelSingleTask.v1\"}"
    }

    override val action: String get() {
        return "olap:cancelSingleTask"
    }

    override val cmdName: String get() {
        return "HttpCancelSingleTaskCommandExecutor"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }
    override val isSupportedTimeout: Boolean get() {
        return true
    }
    override fun executeCore(): String {
        // Both properties must be numeric text; an empty or non-numeric value throws
        // NumberFormatException before the server is called.
        val partitionId = olapAgency.request.getProperty("partitionId").toInt()
        val taskId = olapAgency.request.getProperty("taskId").toLong()
        server.cancelSingleTask(cubeName, partitionId, taskId)
        return true.toString()
    }
}
