/*
 * Shared file helpers for backup, recovery and server status. They build SMB addresses, copy an
 * incoming backup stream into the recovery directory, and delete or move directory trees
 * recursively. They also assemble a JSON runtime report: free space under the database path, the
 * jars beside the running code with their times, the version, and a user-management setting.
 */
package kd.bos.olap.tools

import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.backup.SMBBackupFile
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.replication.RecoveryFiles

import org.apache.commons.io.FileUtils

object FileTool {
    /**
     * The smb:// address of [file]. What would end its user or password (%, @, :, /, ?, #) is
     * escaped, and the share client decodes it again; ';' is kept, as it separates a domain from
     * the user.
     */
    fun smbUrl(file: SMBBackupFile): String {
        fun escape(value: String) = value.replace("%", "%25").replace("@", "%40")
            .replace(":", "%3A").replace("/", "%2F").replace("?", "%3F").replace("#", "%23")
        return "smb://${escape(file.userName)}:${escape(file.password)}@${file.url}"
    }

    /**
     * Creates any missing parent directories as well; an existing path is left untouched.
     */
    fun autoMakeDir(path: String) {
        val f = Paths.toFile(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * Copies the whole stream into fileName under the recovery path of redoPath and returns that
     * file. Any earlier file of that name is replaced by an empty one first, so the copy never
     * appends. Both channels are closed on return, which also closes inputStream.
     */
    fun writeBackupFileToRedoDir(inputStream: InputStream, redoPath: String, fileName: String): File {
        val recoveryBackupFile = getOrCreateRecoveryBackupFile(redoPath, fileName)
        val outputChannel = Channels.newChannel(recoveryBackupFile.outputStream())
        outputChannel.use { out ->
            val inputChannel = Channels.newChannel(inputStream)
            inputChannel.use { it ->
                val buffer = ByteBuffer.allocate(4096)
                // read returns -1 at end of stream. flip exposes the bytes just read for writing,
                // and clear readies the buffer for the next read.
                while (it.read(buffer) >= 0) {
                    buffer.flip()
                    out.write(buffer)
                    buffer.clear()
                }

            }
        }
        return recoveryBackupFile
    }

    private fun getOrCreateRecoveryBackupFile(redoPath: String, fileName: String): File {
        val recoveryFilePaths = RecoveryFiles.getOrCreatePath(redoPath, true)
        val filePath = Paths.get(recoveryFilePaths, fileName).toString()
        val file = Paths.toFile(filePath)
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        return file
    }


    /**
     * Depth-first: each child is deleted before its parent. The return inside the inline forEach
     * leaves the whole call, so the first failing child gives false and leaves later entries in
     * place.
     */
    fun deleteDir(dir: File, deleteRoot: Boolean = true): Boolean {
        if (dir.isDirectory) {
            val children = dir.list()
            children?.forEach { child ->
                val success = deleteDir(Paths.toFile(dir, child), true)
                if (!success) {
                    return false
                }
            }
        }

        // 要删除根目录为真时，删除该目录（子项已清空）；否则直接返回成功
        return if (deleteRoot) dir.delete() else true
    }

    private fun getJars(maps: HashMap<String, String>): String = JsonHelper.mapper.writeValueAsString(maps)

    /**
     * Maps every .jar in the code source's directory (extension matched case-insensitively) to its
     * last-modified time, formatted as yyyy-MM-dd HH:mm:ss. The package specification version is
     * added once, under "Version", and only if at least one jar is found.
     */
    private fun getJarsAndVersionMap(): HashMap<String, String> {
        val path = this.javaClass.protectionDomain.codeSource.location.path
        val jarDir = Paths.toFile(path).parentFile
        val result = HashMap<String, String>()
        if (jarDir.exists() && jarDir.isDirectory) {
            var versionFlag = false
            jarDir.listFiles()?.forEach {
                if (it.isFile) {
                    if (it.extension.equals("jar", true)) {
                        result[it.name] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(it.lastModified()))

                        if (!versionFlag) {
                            result["Version"] = this.javaClass.getPackage().specificationVersion
                            versionFlag = true
                        }
                    }
                }
            }
        }
        return result
    }

    fun getRuntimeInfo(currentServer: HttpOlapServer): String {
        val maps = HashMap<String, String>()
        maps["FreeSpace"] = getFreeInfo(currentServer.databasePath)
        val jarsAndVersionMap = getJarsAndVersionMap()
        // Version is removed from the jar map so that it is not listed under Jars. An absent or
        // null value falls back to Version.currentVersion, and then to "".
        maps["Version"] = jarsAndVersionMap.remove("Version")
                ?: Version.currentVersion?.stringValue
                ?: ""
        // The jar map is serialized first, so Jars appears as a JSON string inside the outer
        // object.
        maps["Jars"] = getJars(jarsAndVersionMap)
        val supportManageUsers = HttpOlapServer.current.configItems.supportManageUsersConfigItem.value
        maps["supportManageUsers"] = supportManageUsers.toString()
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    private fun getFreeInfo(rootPath: String): String {
        val dbPath = Paths.toFile(rootPath)
        val freeSpace = dbPath.freeSpace
        // Integer division truncates: 5,500,000,000 free bytes give 5 GB.
        return "${freeSpace / 1024 / 1024 / 1024} GB"
    }

    /**
     * Merges the tree under sourceDir into targetDir. Files named in doNotMoveFileSet stay where
     * they are, at every depth. A failed file move is ignored unless isThrowException is set.
     */
    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!(targetDir.exists() && !targetDir.isDirectory))
        if (!targetDir.exists()) {
            // mkdir creates only the last level, so the parent of targetDir must already exist.
            targetDir.mkdir()
        }
        sourceDir.listFiles()?.forEach {
            val targetFile = Paths.toFile(targetDir.absolutePath, it.name)
            if (it.isFile) {
                if (!doNotMoveFileSet.contains(it.name)) {
                    try {
                        FileUtils.moveFile(it, targetFile)
                    } catch (ex: Exception) {
                        if (isThrowException) {
                            throw Res.getRuntimeException(Res.fileToolException_3, it.name)
                        }
                    }
                }
            } else {
                moveDir(it, targetFile, doNotMoveFileSet, isThrowException)
            }
        }
        // sourceDir is deleted only when it is empty, so a directory that still holds an excluded
        // or unmoved file is kept.
        sourceDir.listFiles()?.apply {
            if (size == 0 && !sourceDir.delete()) {
                if (isThrowException) {
                    throw Res.getRuntimeException(Res.fileToolException_4, sourceDir.name)
                }
            }
        }
    }
}
