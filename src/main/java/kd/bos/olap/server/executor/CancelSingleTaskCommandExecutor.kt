package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelSingleTaskCommandExecutor(
    currentServer: HttpOlapServer,
    olapAgency: OlapAgency
) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"cancelSingleTask.v1\"}"
    }

    override fun getAction(): String {
        return "olap:cancelSingleTask"
    }

    override fun getCmdName(): String {
        return "HttpCancelSingleTaskCommandExecutor"
    }

    override fun isSupportedCancel(): Boolean {
        return true;
    }
    override fun isSupportedTimeout(): Boolean {
        return true;
    }
    override fun executeCore(): String {
        val partitionId = olapAgency.request.getProperty("partitionId").toInt()
        val taskId = olapAgency.request.getProperty("taskId").toLong()
        server.cancelSingleTask(getCubeName(), partitionId, taskId)
        return true.toString()
    }
}
