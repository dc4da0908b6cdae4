package kd.bos.olap.server.executor

import kd.bos.olap.server.DbManageService
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool

/**
 * Receives a recovery file that the master sends before it recovers a cube: the body is stored in
 * the redo folder under the name in the fileName property.
 */
class TransportFileCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String
        get() = "{\"type\":\"transportFile.v1\"}"

    override val action: String
        get() = "olap:transportFile"

    override val cmdName: String
        get() = "HttpTransportFileCommandExecutor"

    override fun executeCore(): String {
        val fileName = olapAgency.request.getProperty("fileName")
        require(fileName.isNotBlank())
        DbManageService.checkFileName(fileName)
        FileTool.writeBackupFileToRedoDir(olapAgency.request.inputStream, server.redoPath, fileName)
        return true.toString()
    }
}
