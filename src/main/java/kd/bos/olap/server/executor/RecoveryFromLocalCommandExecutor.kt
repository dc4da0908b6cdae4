/*
 * Restores a cube from a named backup in the cube's backup folder. The request body carries the
 * file name, and that path must resolve strictly inside the folder. An existing file is used as
 * is; otherwise a temporary backup is packaged by record under that name. An existing cube is
 * dropped through MetaCommandExecutor, and then RecoveryCommandExecutor runs with a DirectFile
 * source over the file's stream. A result other than "true" from either step is returned
 * unchanged.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.InputStream

import kd.bos.olap.server.DbManageService
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.EmptyOlapRequest
import kd.bos.olap.server.session.EmptyOlapResponse
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes

class RecoveryFromLocalCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return command.toString()
    }

    override val action: String get() {
        return "cube:recovery"
    }

    override val cmdName: String get() {
        return "HttpRecoveryFromLocalCommandExecutor"
    }

    override val isSupportedCancel: Boolean get() {
        return true
    }

    override fun executeCore(): String {
        // The whole body is the file name, decoded as UTF-8. A blank file name or cube name makes
        // require throw IllegalArgumentException.
        val fileName = String(olapAgency.request.inputStream.readBytes(), Charsets.UTF_8)
        require(cubeName.isNotBlank())
        require(fileName.isNotBlank())

        val backupPath = DbManageService.getCubeBackupPath(currentServer, cubeName)
        val file = Paths.get(backupPath, fileName).toFile()
        // Rejects names such as "../other.backup" that canonicalize outside the backup folder, and
        // names that resolve to the folder itself.
        require(isInsideFolder(File(backupPath), file))
        var tempFile: File? = null
        try {

            // the packaged temporary backup is removed afterwards, an existing backup file is kept
            val realFile = if (file.exists() && file.isFile) {
                file
            } else {
                val backupFile = ITempFolder.createTempFile(cubeName, ".backup")
                tempFile = backupFile
                Paths.createOutputStream(backupFile).use { output ->
                    currentServer.olapServer.packageBackupByRecord(cubeName, currentServer.olapServer.backupPath, output, fileName)
                }
                backupFile
            }

            // RecoveryCommandExecutor refuses a cube that already exists, so the cube must be
            // dropped first; a failed drop stops here before any recovery.
            if (server.cubes.contains(cubeName)) {
                //先删除
                val dropCmd = MetadataCommandInfo().apply {
                    this.metadataType = MetadataTypes.Cube
                    this.action = CommandTypes.drop
                    this.name = cubeName
                }

                val dropCubeAgency =
                    OlapAgency(cubeName, dropCmd, olapAgency.session, EmptyOlapRequest, EmptyOlapResponse)
                val result = MetaCommandExecutor(currentServer, dropCubeAgency).execute()
                if (result != "true") {
                    return result
                }
            }

            val recoveryCmd = RecoveryCommandInfo(cubeName, DirectFile())
            realFile.inputStream().use { input ->
                val request = object : IOlapRequest {
                    override val inputStream: InputStream = input
                    override fun getProperty(name: String, default: String) = ""
                }
                val agency = OlapAgency(cubeName, recoveryCmd, olapAgency.session, request, EmptyOlapResponse)
                val recoveryResult = RecoveryCommandExecutor(currentServer, agency).execute()
                if (recoveryResult != "true") {
                    return recoveryResult
                }
            }
        } finally {
            tempFile?.delete()
        }

        return "true"
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. With
     * folder /b, the file /b/x.backup is inside, but /b itself and /c/x.backup are not.
     */
    private fun isInsideFolder(folder: File, file: File): Boolean {
        val base = folder.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }
}
