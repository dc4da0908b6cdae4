/*
 * Backs up every cube whose transaction version has changed since the last recorded backup, into a
 * timestamped folder under the server's backup path, and can run a configured shell command on
 * each new folder. run loads the per-cube version record, walks the cubes through needUpdate and
 * backupToLocalFile, stores each new version and always saves the record in finally. close marks
 * changed cubes with -1 so the next run backs them up again. The command's output is captured in
 * temporary log files and copied into the backup log.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.log.OlapBackupLogger
import kd.bos.olap.tools.FileTool
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class BackupFlow(private val olapServer: OlapServer, configItems: WebOlapConfigItemCollection, private val tempFolderPath: String) {
    private val logger: OlapBackupLogger = OlapBackupLogger(olapServer)
    /**
     * This is a command template: an empty string turns off copyToCommand, and each %s is replaced
     * by a path relative to backupPath.
     */
    private val command: String = configItems.command
    private val backupPath: String = olapServer.backupPath
    /**
     * Maps each cube name to the version of its last backup, stored as a string; it is loaded when
     * run starts and saved when run ends or on close.
     */
    private val versionContainer: VersionFileContainer = VersionFileContainer(backupPath)
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * Checked before each cube; once it refuses, every remaining cube is skipped.
     */
    private val closingToken: IContinueToken = CancellableToken.continueToken
    fun run() {
        try {
            val backupFile = Paths.toFile(backupPath)
            if (!backupFile.exists()) {
                backupFile.mkdir()
            }
            versionContainer.load()
            val cubes = olapServer.cubes
            val cubeSize = cubes.size
            logger.info("start run {} ...{}", cubeSize, backupPath)

            // Returning here still reaches finally, so the loaded record is saved unchanged.
            if (cubeSize == 0) {
                return
            }
            for (cube in cubes) {
                startBackupCube(cube)
            }
            logger.info("all cubes is finished")
        } catch (e: Exception) {
            val message: String = e.message ?: "empty message"
            logger.error(message, e)
        } finally {
            versionContainer.save()
        }
    }

    private fun startBackupCube(cube: String) {
        if (!closingToken.canContinue()) {
            return
        }

        // Only the sign matters here; the version stored afterwards is the one pBackup returns.
        val currentVersion = needUpdate(cube)
        if (currentVersion < 0) {
            return
        }

        val backupVersion = backupToLocalFile(cube)
        if (backupVersion < 0) {
            return
        }

        versionContainer.put(cube, backupVersion.toString())
    }

    /**
     * Returns the live version when a backup is due, 0 for a cube with no record that is not
     * loaded, and -1 or -2 to skip. For example, record "5" with live 7 gives 7; record "7" with
     * live 7 gives -1; no record with live -1 gives 0; live -2 drops the record. A missing or
     * non-numeric record counts as -1.
     */
    private fun needUpdate(cubeName: String): Long {
        val versionStr = versionContainer.get(cubeName)
        val version = if (versionStr != null) versionStr.toLongOrNull() ?: -1 else -1
        return try {
            val currentVersion = olapServer.getTransactionVersion(cubeName)
            when {
                currentVersion == -2L -> {
                    // cube 被删除
                    logger.info("cube {} is deleted.", cubeName)
                    versionContainer.remove(cubeName)
                    -2
                }

                currentVersion == -1L -> // cube 未加载
                    if (version < 0) {
                        0
                    } else {
                        logger.info("cube {} not loaded.", cubeName)
                        -1
                    }

                currentVersion != version -> {
                    currentVersion
                }

                else -> {
                    logger.info("cube {} not changed.", cubeName)
                    -1
                }
            }
        } catch (ex: Exception) {
            logger.error("get cube:$cubeName version error", ex)
            -1
        }
    }

    private fun backupToLocalFile(cubeName: String): Long {
        val cubeFile: File = Paths.get(backupPath, cubeName).toFile()
        if (!cubeFile.exists()) {
            // A new cube folder is handed to the command before its first backup folder is made.
            cubeFile.mkdir()
            copyToCommand(cubeName)
        }

        // The folder name has second resolution: yyyyMMddHHmmss gives 14 digits.
        val backupCubeFileDirName = sdf.format(Date())
        val realUrl = Paths.get(cubeFile.absolutePath, backupCubeFileDirName)
        logger.info("'{}' starting backup to '{}'", cubeName, realUrl)

        return try {
            val version = olapServer.pBackup(OlapSession(cubeName), backupCubeFileDirName, "AutoBackup")
            copyToCommand("$cubeName/$backupCubeFileDirName")
            logger.info("'{}' backup finished.", cubeName)
            version
        } catch (ex: Exception) {
            logger.error("'{}' backup failed...", cubeName, ex)
            // Removes the partly written timestamp folder; cancellations are logged but not
            // reported.
            FileTool.deleteDir(realUrl.toFile())
            if (ex !is CancellationException) {
                logger.reportAndError(
                    "AutoBackupFailed-$cubeName", cubeName,
                    "AutoBackupFailed-$cubeName: Auto backup failed! There may be some mistakes.", ex
                )
            }
            -1L
        }
    }

    private fun copyToCommand(relativePath: String) {
        val cmd = command
        if (cmd.isEmpty()) {
            return
        }

        // realCMD is the unquoted form used on Windows and in the log; the shell form quotes the
        // path instead.
        val realCMD = cmd.replace("%s", relativePath)
        val infoResult = TempLogFile("BackupCmdInfo.log", tempFolderPath)
        val errorResult = TempLogFile("BackupCmdError.log", tempFolderPath)

        try {
            logger.info("command is :$realCMD")
            val builder = if (isWindows()) {
                ProcessBuilder(checkCmd(realCMD))
            } else {
                ProcessBuilder("/bin/sh", "-c", checkCmd(cmd.replace("%s", shellQuote(relativePath))))
            }

            builder.redirectOutput(infoResult.file)
            builder.redirectError(errorResult.file)
            val process = builder.start()
            // Waits at most 20 minutes; the flow continues whether or not the process finished. A
            // non-zero exit is logged below with the command's error output.
            if (process.waitFor(20, TimeUnit.MINUTES) && process.exitValue() != 0) {
                throw RuntimeException("the cmd exited with ${process.exitValue()}")
            }
        } catch (e: Exception) {
            logger.error("{}", realCMD, e)
            val errorText = errorResult.text
            if (errorText.isNotEmpty()) {
                logger.warn("{}", errorText)
            }
        } finally {
            val infoText = infoResult.text
            if (infoText.isNotEmpty()) {
                logger.info("{}", infoText)
            }
            infoResult.close()
            errorResult.close()
        }
    }

    /**
     * A missing os.name counts as non-Windows, and the match ignores case.
     */
    private fun isWindows(): Boolean {
        val property = System.getProperty("os.name")
        return property?.contains("windows", true) ?: false
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' so the shell sees one literal
     * word; for example, a'b becomes 'a'\''b'.
     */
    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Rejects any command containing &, throwing before the process starts; the catch in
     * copyToCommand logs it.
     */
    private fun checkCmd(cmd: String): String {
        if (cmd.contains("&")) {
            throw RuntimeException("the cmd '$cmd' can not contains illegal character")
        }
        return cmd
    }

    /**
     * Each instance empties its file on creation and deletes it on close, so output from an
     * earlier command is never read back.
     */
    private class TempLogFile(name: String, tempFolderPath: String) : Closeable {
        val file: File = Paths.get(tempFolderPath, name).toFile()

        init {
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        }

        val text: String
            get() = file.readText()

        override fun close() {
            file.delete()
        }
    }

    /**
     * Writes -1 for every cube that needUpdate would back up, so the next run sees a stored -1 and
     * backs it up. Skipped cubes keep their record, and deleted ones lose it.
     */
    fun close() {
        try {
            val cubes = olapServer.cubes
            if (cubes.isNotEmpty()) {
                for (cube in cubes) {
                    if (needUpdate(cube) < 0) {
                        continue
                    }
                    versionContainer.put(cube, "-1")
                }
            }
            versionContainer.save()
        } catch (ex: Exception) {
            logger.error("write version.dat error when closed", ex)
        }
    }
}
