/*
 * Runs one cleanup pass over old backups, redo files and command logs. run first asks the server
 * to clean backup files, which yields one entry per affected cube, then deletes outdated redo
 * files. Only when the configured day count is positive does it pass both results, plus a cutoff
 * that many days back, to the transaction-log plugin for each cube. Cube backup directories
 * reported empty are removed in that same loop.
 */
package kd.bos.olap.schedule

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.log.OlapBackupLogger
import kd.bos.olap.log.OlapTransactionLogPlugin
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.CleanedBackupFileInfo
import kd.bos.olapServer2.server.OlapServer

/**
 * 自动清理
 */
internal class AutoCleanupFlow(private val olapServer: OlapServer,configItems: WebOlapConfigItemCollection,private val nowTime:Long = System.currentTimeMillis()) {
    private val logger:OlapBackupLogger = OlapBackupLogger(olapServer)


    /**
     * Zero or a negative value turns off command-log cleaning in run.
     */
    private val commandsLogCleanDays: Int = configItems.commandsLogCleanDaysConfigItem.value


    fun run() {
        val backupList = cleanBackupFile(nowTime)
        val redoTime = deleteOutDateRedoFile()
        // The cutoff comes from the current clock rather than nowTime; for example, 7 days gives
        // now minus 7×24 hours.
        val cutoffTime = Date().toInstant().minus(commandsLogCleanDays.toLong(), ChronoUnit.DAYS)
        if (commandsLogCleanDays > 0){
            cleanCommandLog(backupList, redoTime,cutoffTime)
        }
    }

    private fun deleteOutDateRedoFile(): Instant {
        // A null result from the server becomes Instant.MAX, so a bound is always passed on.
        return olapServer.deleteOutDateRedoFiles() ?: Instant.MAX
    }

    private fun cleanBackupFile(nowTime:Long = System.currentTimeMillis()): List<CleanedBackupFileInfo> {
        return olapServer.cleanBackupFiles(logger, nowTime)
    }

    private fun cleanCommandLog(
        backupList: List<CleanedBackupFileInfo>,
        redoTime: Instant,
        cutoffTime: Instant
    ) {
        // If the plugin is not registered, logs are left alone but empty directories are still
        // removed.
        val olapTransactionLogPlugin = olapServer.plugins.tryGet(OlapTransactionLogPlugin.pluginKey) as OlapTransactionLogPlugin?
        for (cubeInfo in backupList) {
            olapTransactionLogPlugin?.cleanOldCommandLog(cubeInfo.cubeName, cubeInfo.backupTime, redoTime, cutoffTime)
            if (cubeInfo.isEmpty) {
                tryDeleteEmptyDir(cubeInfo.cubeName)
            }
        }
    }

    private fun tryDeleteEmptyDir(cubeName: String) {
        val backupPath = olapServer.backupPath
        val backupDir: File = Paths.get(backupPath, cubeName).toFile()
        val files = backupDir.listFiles()
        // listFiles returns null when the path is missing or not a directory; the delete is then
        // tried anyway, and a failure is logged as a warning.
        if (files == null || files.isEmpty()) {
            if (backupDir.delete()) {
                logger.info("Complete the cleanup of the directory {}.", backupDir.path)
            } else {
                logger.warn("Failed to clean directory {}.", backupDir.path)
            }
        }
    }

}
