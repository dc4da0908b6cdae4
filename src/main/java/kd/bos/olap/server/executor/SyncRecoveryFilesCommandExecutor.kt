/*
 * Streams the redo recovery files from a requested log sequence number onward into the HTTP
 * response body. The files are chosen from the server's redo path and written by
 * RecoveryFilesWriter.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.tools.RecoveryFilesWriter

class SyncRecoveryFilesCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr get() = """{"type":"syncRecoveryFiles.v1"}"""
    override val action get() = "olap:download"
    override fun executeCore(): String {
        // startLsn must be a decimal number; toLong throws NumberFormatException otherwise.
        val startLsn = olapAgency.request.getProperty("startLsn")
        val files = RecoveryFiles.getRecoveryFilesByStartLsn(server.redoPath, startLsn.toLong())
        RecoveryFilesWriter(files, olapAgency.response.outputStream).write()
        return "true"
    }

}
