/*
 * Installs a new server version uploaded as a zip in the request body, and returns "true" on
 * success. executeCore saves the body to a temp folder under the server root and checks the
 * archive's entry layout before unpacking it. It then reads the version name from the unpacked
 * bin/version file and moves that version folder, with bin folded into it, to the server root. The
 * steps must run in that order, because each one reads what the one before it wrote. The temp
 * folder is deleted in the finally block whether the install succeeds or fails.
 */
package kd.bos.olap.server.executor

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool
import kd.bos.olapServer2.common.Paths

class UpgradeServerCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override val commandStr: String get() {
        return "{\"type\":\"upgradeServer.v1\"}"
    }

    override val action: String get() {
        return "olap:upgradeServer"
    }

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath
        val tmpDir = Paths.get(rootPath, "tmpUpgradeServer").toString()
        val file = Paths.toFile(tmpDir)
        try {
            val zipFile = saveUpgradeZipFile(olapAgency.request.inputStream, tmpDir)
            // Checking the entries first rejects a badly shaped archive before anything is
            // unpacked to disk.
            checkUpgradeZipFile(zipFile)
            ZipTool.unzip(BufferedInputStream(FileInputStream(zipFile)), tmpDir)

            if (file.exists()) {
                val versionDirName: String = checkZipStruct(file)
                // The name must fully match digits, a dot, digits and at least one more
                // dot-separated word group. "1.2.3" passes, but "1.2" fails because nothing
                // follows the second number, and "1.2.3-rc" fails because '-' is not a word
                // character.
                if (versionDirName.isNotEmpty() && versionDirName.matches("^\\d+\\.\\d+(\\.\\w+)+".toRegex())) {
                    val versionDir = Paths.toFile(currentServer.rootPath, versionDirName)
                    // An installed version is never overwritten.
                    if (versionDir.exists()) {
                        throw Res.getRuntimeException(
                            Res.httpUpgradeServerCommandExecutorException_5,
                            versionDirName
                        )
                    } else {
                        val tmpBin = Paths.toFile(tmpDir, "bin")
                        val tmpVersionDir = Paths.toFile(tmpDir, versionDirName)
                        try {
                            // Moving bin inside the version folder first means the one final move
                            // carries both together.
                            FileTool.moveDir(
                                tmpBin, Paths.toFile(tmpVersionDir, "bin"),
                                LinkedHashSet()
                            )
                            FileTool.moveDir(tmpVersionDir, versionDir, LinkedHashSet())
                            return "true"
                        } catch (ex: Exception) {
                            // A partly moved folder is removed so the target does not look like an
                            // existing version on a later attempt.
                            if (versionDir.exists()) {
                                FileTool.deleteDir(versionDir)
                            }
                            throw ex
                        }
                    }
                } else {
                    throw Res.getRuntimeException(
                        Res.httpDeleteVersionCommandExecutorException_1,
                        versionDirName
                    )
                }
            } else {
                throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_1)
            }
        } finally {
            // This also removes the saved tmp zip, because it lives inside the same folder.
            if (file.exists()) {
                FileTool.deleteDir(file)
            }
        }
    }

    /**
     * Copies the request body to tmpUpgradeServer.tmp in 8 KiB chunks, keeping a running byte
     * total.
     */
    private fun saveUpgradeZipFile(inputStream: InputStream, tmpDir: String): File {
        FileTool.autoMakeDir(tmpDir)
        val tmpFile = Paths.joinToFile(tmpDir, "tmpUpgradeServer.tmp")

        BufferedInputStream(inputStream).use { bufferedInput ->
            FileOutputStream(tmpFile).use { outputStream ->
                val bufferCache = ByteArray(8 * 1024)
                var len = 0
                var sum: Long = 0
                while ((bufferedInput.read(bufferCache).also { len = it }) != -1) {
                    sum += len.toLong()
                    // The limit is 200 * 1024 * 1024 = 209,715,200 bytes, which fits in an Int.
                    // The check runs before each chunk is written, so the chunk that crosses the
                    // limit is never written.
                    if (sum > (200 * 1024 * 1024).toLong()) {
                        throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_6)
                    }
                    outputStream.write(bufferCache, 0, len)
                }
            }
        }

        return tmpFile
    }

    /**
     * Counts entries under each top-level folder. bin, conf and docs start at 0, and the first
     * unknown top-level name becomes the single version folder.
     */
    private fun checkUpgradeZipFile(zipFile: File) {
        val dirFileCountMap: MutableMap<String, Int> = HashMap(3)
        dirFileCountMap["bin"] = 0
        dirFileCountMap["conf"] = 0
        dirFileCountMap["docs"] = 0
        //当前压缩包内的唯一版本目录名
        var versionDirName: String? = null
        var findIndexHtml = false
        var findVersionFile = false
        var findVersionDir = false
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                val fileName: String = entry.name
                val dirs: List<String> = fileName.split("/".toRegex())
                if (dirs.isEmpty()) {
                    throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
                }

                val dir = dirs[0]
                val num = dirFileCountMap[dir]
                // A second unknown top-level name is rejected, for example "extra/a" after
                // "1.2.3/index.html" has been seen.
                if (num == null) {
                    if (findVersionDir) {
                        throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
                    } else {
                        findVersionDir = true
                        versionDirName = dir
                        dirFileCountMap[dir] = 1
                    }
                } else {
                    dirFileCountMap[dir] = num + 1
                }

                // index.html may be at any depth under the version folder, for example
                // "1.2.3/web/index.html".
                if (dir == versionDirName && dirs[dirs.size - 1] == "index.html") {
                    findIndexHtml = true
                }

                // Matches any entry under bin whose last path segment is "version".
                if (dir == "bin" && dirs[dirs.size - 1] == "version") {
                    findVersionFile = true
                }

                entry = zis.nextEntry
            }
        }

        if (!findVersionFile || !findIndexHtml) {
            throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
        } else {
            // bin and conf each need more than one entry, for example "bin/" plus "bin/version"
            // gives 2. The docs count is not checked.
            if (dirFileCountMap.getOrDefault("bin", 0) <= 1) {
                throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
            }

            if (dirFileCountMap.getOrDefault("conf", 0) <= 1) {
                throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
            }
        }
    }

    /**
     * Checks the unpacked tree for conf, bin and bin/version, takes the first line of bin/version
     * as the version name, and requires a folder with that name at the temp root. executeCore then
     * validates the returned name against its pattern.
     */
    private fun checkZipStruct(dir: File): String {
        val confFile: File = Paths.toFile(dir.path, "conf")
        if (!confFile.exists()) {
            throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
        }

        val binFile: File = Paths.toFile(dir.path, "bin")
        if (!binFile.exists()) {
            throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_2)
        }

        val versionFile: File = Paths.toFile(binFile, "version")
        if (!versionFile.exists()) {
            throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_3, "bin/version")
        }

        val br = BufferedReader(FileReader(versionFile))
        // Only the first line is read, and it is used exactly as written.
        val version: String = br.use { reader -> reader.readLine() }

        val versionDir: File = Paths.toFile(dir.path, version)
        if (!versionDir.exists()) {
            throw Res.getRuntimeException(Res.httpUpgradeServerCommandExecutorException_4, version)
        }

        return version
    }
}
