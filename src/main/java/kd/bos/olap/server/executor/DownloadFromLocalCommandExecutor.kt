package kd.bos.olap.server.executor

import java.io.BufferedInputStream
import java.io.File

import kd.bos.olap.server.DbManageService
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.Paths

class DownloadFromLocalCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :  AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:download"
    }

    override fun getCmdName(): String {
        return "HttpDownloadFromLocalCommandExecutor"
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }

    override fun executeCore(): String {
        val backFile = olapAgency.request.getProperty("backFile")
        require(backFile.isNotBlank())
        val path = DbManageService.getCubeBackupPath(currentServer, cubeName)
        val file = Paths.get(path, backFile).toFile()
        val fileName = BackupCommandExecutor.getFileName(cubeName)
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$fileName")
        if (!file.exists() || !file.isFile) {
            currentServer.olapServer.packageBackupByRecord(
                cubeName,
                currentServer.olapServer.backupPath,
                olapAgency.response.outputStream,
                backFile
            )
        } else {
            require(isInsideBase(path.toString(), file))
            BufferedInputStream(Paths.createInputStream(file)).use { input ->
                input.copyTo(olapAgency.response.outputStream)
            }
        }
        return true.toString()
    }

    private fun isInsideBase(base: String, file: File): Boolean {
        val baseDir = File(base).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != baseDir && target.startsWith(baseDir)
    }
}
