/*
 * Routes cube commands into per-cube sequence-log writers, reads logged commands back by id, and
 * deletes archived logs older than given times. createCubePlugin builds one SeqLogger per cube,
 * writing under rootPath and archiving under archiveDir, and write gets or creates that cube
 * plugin on demand. Reads use an already loaded cube plugin if there is one, else a standalone
 * TransactionLogReader over the same paths. Cleaning prunes "Deleted-" history directories first,
 * then the current archive. The naming strategy built in init is shared by writers, readers and
 * cleanup.
 */
package kd.bos.olap.log

import java.nio.file.Path
import java.time.Instant
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.TimeTools
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collect
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Writes the commands executed on each cube to sequence log files, reads them back
 * and cleans up archived logs.
 */
class OlapTransactionLogPlugin(
    private val rootPath: String,
    private val archiveDir: String,
    pluginContext: OlapWorkspacePluginContext,
    olapServer: OlapServer
) : OlapMessagePlugin<SeqLogElem, CubeTransactionLogPlugin>(
    pluginContext, true
) {
    /**
     * Built once in init and passed to every SeqLogger and TransactionLogReader, so all of them
     * name and find log files the same way.
     */
    private val strategy: SeqLogNameStrategy

    companion object {
        val pluginKey = OlapTransactionLogPlugin::class.java
        private val log: Logger = LoggerFactory.getLogger(pluginKey)

        /**
         * Passed positionally to SeqLogger in createCubePlugin, together with the next two
         * constants, for each cube.
         */
        const val TRANSACTION_LOG_MAX_NUMBER: Long = 1000
        const val LOG_ZIP_FILE_COUNT: Int = 100
        const val LOG_FAULT_TOLERANCE: Int = 20
        /**
         * Used both to create the naming strategy and to match files when cleanCurrentLog deletes
         * without a cube plugin.
         */
        const val LOG_PREFIX = "commands"
    }

    init {
        pluginContext.registerFunctionExecutor(TransactionCommandFunctionExecutor())
        pluginContext.registerFunctionExecutor(TransactionTraceFunctionExecutor(olapServer))
        strategy = AbstractSeqLogger.createStrategy(CommandLogRecord::class.java, LOG_PREFIX)
    }

    override fun getKey(): Class<OlapTransactionLogPlugin> {
        return pluginKey
    }

    override fun getCubePluginKey(): Any {
        return pluginKey
    }

    override fun onError(ex: Throwable) {
        log.error("Failed to write transaction log file:", ex)
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTransactionLogPlugin {
        val transactionLogPath = Paths.get(rootPath, context.cubeName).toFile()
        val archiveDirLogDir = Paths.get(archiveDir, context.cubeName).toFile().path
        // The cube's log directory must already exist, and nothing here creates it. The archive
        // directory is not checked.
        if (!transactionLogPath.exists())
            throw Res.getIOException(Res.olapTransactionLogPluginException_1, transactionLogPath)

        val path = transactionLogPath.path
        val writer = SeqLogger(
            path,
            TRANSACTION_LOG_MAX_NUMBER,
            LOG_ZIP_FILE_COUNT,
            LOG_FAULT_TOLERANCE,
            strategy = strategy,
            archiveDir = archiveDirLogDir
        )
        return CubeTransactionLogPlugin(context, writer, this)
    }

    /**
     * The result has the same length and order as commandIds, with null for ids that are not
     * found. runBlocking blocks the calling thread until the flow finishes.
     */
    fun readRecords(cubeName: String, commandIds: Array<Long>): Array<CommandLogRecordEntity?> {
        val list = ArrayList<CommandLogRecordEntity>()
        runBlocking {
            readRecordFlow(cubeName, commandIds).collect { entity ->
                list.add(entity)
            }
        }
        // Repeated ids in commandIds each get the same matching entity.
        return commandIds.map { commandId ->
            list.firstOrNull { it.id == commandId }
        }.toTypedArray()
    }

    private suspend fun readRecordFlow(cubeName: String, commandIds: Array<Long>) =
        (tryGetCubePluginWithoutLazyLoad(cubeName) ?: TransactionLogReader(
            cubeName, strategy, Paths.get(rootPath, cubeName).toString(), archiveDir
        )).readCommandFlow(commandIds)

    /**
     * Only the first line of each command stream is returned, and ids with no record give an empty
     * string. The reader is closed by use after that line.
     */
    fun readCommand(cubeName: String, commandIds: Array<Long>): Array<String> {
        val commands = ArrayList<Pair<Long, String>>()
        runBlocking {
            readRecordFlow(cubeName, commandIds).collect { record ->
                val command: String = record.command.bufferedReader().use {
                    it.readLine()
                }
                commands.add(Pair(record.id, command))
            }
        }
        return commandIds.map { commandId ->
            commands.firstOrNull { it.first == commandId }?.second ?: ""
        }.toTypedArray()
    }

    fun write(cubeName: String, id: Long, traceId: Long?, command: Any) {
        // Ids of zero or below are dropped without writing anything.
        if (id <= 0) return
        val cubePlugin = getOrCreateCubePlugin(cubeName)
        // Absolute wall-clock epoch milliseconds, taken at the moment of writing.
        val timeOffset = Instant.now().toEpochMilli()
        when (command) {
            is String -> cubePlugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            is BigStreamCache -> cubePlugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            is CommandInfo -> cubePlugin?.write(SeqLogElem(id, traceId, timeOffset, command))
            else -> {
                // Thrown for any other command type, even when no cube plugin was obtained.
                throw Res.getRuntimeException(Res.olapTransactionLogPluginException_2)
            }
        }
    }

    fun cleanOldCommandLog(
        cubeName: String, backupTime: Instant, redoTime: Instant, cutoffTime: Instant
    ) {
        val cubeArchivePath = Paths.get(archiveDir, cubeName)
        // Current logs are kept back to the earliest of the three times, while history ignores
        // redoTime. For example, backup 10:00, redo 08:00 and cutoff 12:00 give 08:00 for current
        // logs and 10:00 for history.
        val timeForCurrent = minOf(backupTime, redoTime, cutoffTime)
        val timeForHistory = minOf(backupTime, cutoffTime)

        // Takes the text after "Deleted-" as that directory's deletion time and sorts the
        // directories oldest first. A missing archive directory yields an empty list.
        val historyDirs = cubeArchivePath.toFile().listFiles()?.filter {
            it.isDirectory && it.name.startsWith("Deleted-")
        }?.mapNotNull { dirFile ->
            dirFile.name.split("Deleted-").getOrNull(1)
                ?.let { time -> HistoryDirInfo(dirFile.name, TimeTools.formattedTimeToDate(time).toInstant()) }
        }?.sortedBy { it.time } ?: emptyList()

        cleanHistoryLog(timeForHistory, cubeName, historyDirs)
        cleanCurrentLog(timeForCurrent, cubeName, cubeArchivePath)
    }

    private fun cleanCurrentLog(
        timeForCurrent: Instant,
        cubeName: String,
        cubeArchivePath: Path
    ) {
        // Reduced to a local date, so current-log cleanup works per day rather than per instant.
        val time = TimeTools.instantToLocalDate(timeForCurrent)
        val cubePlugin = getOrCreateCubePlugin(cubeName)
        if (cubePlugin != null) {
            cubePlugin.cleanOldLog(time)
        } else {
            // With no cube plugin, files are removed directly when the naming strategy flags them
            // for that date.
            cubeArchivePath.toFile().listFiles()?.filter { log ->
                SeqLogNameStrategy.getRemoveFileFlag(log, LOG_PREFIX, time)
            }?.forEach { it.delete() }
        }
    }

    private fun cleanHistoryLog(
        timeForHistory: Instant,
        cubeName: String,
        historyDirList: List<HistoryDirInfo>
    ) {

        for (historyDirInfo in historyDirList) {
            val historyDirFile = Paths.get(archiveDir, cubeName, historyDirInfo.filename).toFile()
            // A directory deleted before the threshold is removed with all of its contents.
            if (historyDirInfo.time < timeForHistory) {
                historyDirFile.deleteRecursively()
                continue
            }

            val historyLogFiles = historyDirFile.listFiles()
            var deletedFileNum = 0
            // Files are visited from oldest to newest modification time. The return leaves
            // cleanHistoryLog itself, so once a newer file is found, the remaining directories are
            // not handled in this call.
            historyLogFiles?.sortedBy { it.lastModified() }?.forEach { historyLogFile ->
                if (TimeTools.longToInstant(historyLogFile.lastModified()) > timeForHistory) return
                if (historyLogFile.delete()) {
                    deletedFileNum++
                }
            }
            // The directory is removed only if every listed file was deleted. When listFiles gives
            // null, both counts are zero, so deletion is still attempted.
            if (deletedFileNum == (historyLogFiles?.size ?: 0)) {
                historyDirFile.delete()
            }
        }
    }
}
