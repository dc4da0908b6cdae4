/*
 * Runs a whole-server recovery from the directory named by the request's backupFileDirPath
 * property, and reports "true" once recoveryOlap returns without throwing.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class RecoveryOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency):AbstractCommandExecutor(currentServer,olapAgency) {
    /**
     * Read once at construction; both the command text and executeCore use this value.
     */
    private val backupFileDirPath:String = olapAgency.request.getProperty("backupFileDirPath")
    override val commandStr: String get() {
        return "{\"type\":\"recoveryOlap.v1\",\"backupFileDirPath\":\"$backupFileDirPath\"}"
    }

    override val action: String get() {
        return "olap:recovery"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        currentServer.olapServer.recoveryOlap("",backupFileDirPath)
        return "true"
    }
}
