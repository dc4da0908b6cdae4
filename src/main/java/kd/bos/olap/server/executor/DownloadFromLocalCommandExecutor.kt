/*
 * Sends one named backup of the current cube to the client. If backFile names an existing regular
 * file in the cube's backup folder, that file is copied straight into the response. Otherwise the
 * server packages the backup from its backup records into the response. In both cases, the
 * download name comes from BackupCommandExecutor.getFileName, not from backFile.
 */
package kd.bos.olap.server.executor

import java.io.BufferedInputStream
import java.io.File

import kd.bos.olap.server.DbManageService
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.Paths

class DownloadFromLocalCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :  AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:download"
    }

    override val cmdName: String get() {
        return "HttpDownloadFromLocalCommandExecutor"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        val backFile = olapAgency.request.getProperty("backFile")
        // A blank name is rejected with IllegalArgumentException before any path is built.
        require(backFile.isNotBlank())
        val path = DbManageService.getCubeBackupPath(currentServer, cubeName)
        val file = Paths.get(path, backFile).toFile()
        val fileName = BackupCommandExecutor.getFileName(cubeName)
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$fileName")
        // When no regular file exists at that path, backFile is handed to packageBackupByRecord
        // along with the server's backup path.
        if (!file.exists() || !file.isFile) {
            currentServer.olapServer.packageBackupByRecord(
                cubeName,
                currentServer.olapServer.backupPath,
                olapAgency.response.outputStream,
                backFile
            )
        } else {
            // Canonical paths make "../" segments or symlinks that leave the backup folder fail
            // this check with IllegalArgumentException.
            require(isInsideBase(path.toString(), file))
            // use closes only the file input; copyTo leaves the response stream open.
            BufferedInputStream(Paths.createInputStream(file)).use { input ->
                input.copyTo(olapAgency.response.outputStream)
            }
        }
        return true.toString()
    }

    /**
     * True only when the file lies strictly below base, compared by whole canonical path elements,
     * the same rule DeleteVersionCommandExecutor applies to the root.
     */
    private fun isInsideBase(base: String, file: File): Boolean {
        val baseDir = File(base).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != baseDir && target.startsWith(baseDir)
    }
}
