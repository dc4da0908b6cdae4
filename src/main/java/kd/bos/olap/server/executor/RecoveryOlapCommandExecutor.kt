package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class RecoveryOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency):AbstractCommandExecutor(currentServer,olapAgency) {
    private val backupFileDirPath:String = olapAgency.request.getProperty("backupFileDirPath")
    override fun getCommandStr(): String {
        return "{\"type\":\"recoveryOlap.v1\",\"backupFileDirPath\":\"$backupFileDirPath\"}"
    }

    override fun getAction(): String {
        return "olap:recovery"
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }

    override fun executeCore(): String {
        val svr = currentServer.olapServer
        svr.recoveryOlap("",backupFileDirPath)
        return "true"
    }
}
