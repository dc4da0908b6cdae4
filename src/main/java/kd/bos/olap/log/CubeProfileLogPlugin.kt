/*
 * Records per-cube profiling data into two sequence logs under logDirPath/cubeName, one for
 * command timings and one for profile timings, each created lazily on first use. A profiling
 * window is kept as a start command id, an end command id and a start time. The window is saved to
 * record.json and restored in the constructor, so it survives restarts. start opens the window,
 * and stop or the 24-hour check on collecting closes it. The read and export methods flush a
 * logger under the lock, then stream its records as JSON, CSV or flows.
 */
package kd.bos.olap.log

import java.io.Closeable
import java.io.OutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olap.performanceStatistics.ProfileEChartDataCsv
import kd.bos.olap.performanceStatistics.ProfileEChartDataJson
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.ISeqLogRecordReader
import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

class CubeProfileLogPlugin(logDirPath: String, pluginContext: CubeWorkspacePluginContext, parent: OlapProfileLogPlugin) : CubeMessagePlugin<ProfileLogElem>(pluginContext, parent), Closeable, IProfileReader {
    override val cubeName: String = pluginContext.cubeName

    /**
     * Seeded from timeLogger.lastCommandId, so the first access also creates the profile logger
     * and its directory; start and stopLogger read it to mark the window bounds.
     */
    val commandId: AtomicLong by lazy { AtomicLong(timeLogger.lastCommandId) }


    private val commandPath = Paths.get(logDirPath, cubeName).toString()
    /**
     * Holds the persisted window state (start time, enabled flag, start and end ids) that the init
     * block reads and writeCubePluginState overwrites.
     */
    private val recordJson = Paths.get(logDirPath, cubeName, cubeProfilePluginStateFile).toFile()

    private val _timeStrategy = parent.profileLogNameStrategy
    /**
     * Both loggers share commandPath and the same limits and differ only in their name strategy,
     * which keeps their files apart in one directory.
     */
    private val _timeLogger = lazy {
        createCubeLogDir()
        SeqLogger(
            commandPath,
            OlapProfileLogPlugin.PROFILE_LOG_MAX_NUMBER,
            OlapProfileLogPlugin.LOG_ZIP_FILE_COUNT,
            OlapProfileLogPlugin.LOG_FAULT_TOLERANCE,
            logNameStrategy = _timeStrategy
        )
    }

    private val _cmdStrategy = parent.commandLogNameStrategy
    private val _cmdLogger = lazy {
        createCubeLogDir()
        SeqLogger(
            commandPath,
            OlapProfileLogPlugin.PROFILE_LOG_MAX_NUMBER,
            OlapProfileLogPlugin.LOG_ZIP_FILE_COUNT,
            OlapProfileLogPlugin.LOG_FAULT_TOLERANCE,
            logNameStrategy = _cmdStrategy
        )
    }

    private val timeLogger get() = _timeLogger.value
    private val cmdLogger get() = _cmdLogger.value

    private var _isEnabled: Boolean = false
    override val enabled get() = _isEnabled
    override val key: Class<OlapProfileLogPlugin> get() = OlapProfileLogPlugin.pluginKey

    private var _startId: Long
    private var _endId: Long
    private var _startTime: Long = 0L

    private fun createCubeLogDir() {
        // This runs inside a lazy initializer, so if the other logger already exists, the
        // directory was made when it was built and the check is skipped.
        if (_timeLogger.isInitialized() || _cmdLogger.isInitialized()) {
            return
        }
        val commandLogDir = Paths.toFile(commandPath)
        if (!commandLogDir.exists()) {
            commandLogDir.mkdirs()
        }
    }

    /**
     * With no state file, the defaults mean never started (-1) and an open end (Long.MAX_VALUE);
     * the saved endId is only taken when profiling was stopped, so a running window keeps an open
     * end.
     */
    init {
        _startId = -1
        _endId = Long.MAX_VALUE
        if (recordJson.exists()) {
            val states = JsonHelper.mapper.readValue(recordJson, CubeProfilePluginState::class.java)
            _startId = states.startId
            _isEnabled = states.enabled
            if (!_isEnabled) {
                _endId = states.endId
            }
            _startTime = states.startTime
        }
    }

    init {
        // stop profiling automatically after 24 hours (wall-clock milliseconds, comparable across restarts)
        context.collecting += { _: CubeWorkspacePluginContext, _: EventArgs ->
            if (enabled && System.currentTimeMillis() - _startTime >= 86_400_000L) {
                stop()
            }
        }
    }

    /**
     * Does nothing if already running; otherwise reads start from the id after the current
     * commandId and saves the new state at once.
     */
    fun start() {
        if (!enabled) {
            _startId = commandId.get()
            _endId = Long.MAX_VALUE
            _isEnabled = true
            _startTime = System.currentTimeMillis()
            writeCubePluginState()
        }
    }

    private fun writeCubePluginState() {
        val state = CubeProfilePluginState(_startTime, _isEnabled, _startId, _endId)
        JsonHelper.mapper.writeValue(recordJson, state)
    }

    fun stop() {
        if (enabled) {
            stopLogger()
        }
    }

    /**
     * Both logs use the same message id, so entries in the two logs line up; the command entry is
     * skipped when its data has a limit of zero, but the profile entry is always written.
     */
    override fun writeCore(message: ProfileLogElem) {
        // 先写接口的耗时
        val cmdData = message.commandMsg.cmdData
        if (cmdData.limit() > 0) {
            cmdLogger.write(message.id, cmdData)
        }
        // 写mps的耗时
        timeLogger.write(message.id, message.profileMsg.cmdData)
    }

    override fun flushCore() {
        timeLogger.flush()
        cmdLogger.flush()
    }

    /**
     * Returns without output when profiling was never started. The lower bound is max(_startId +
     * 1, commandId): with _startId 100, commandId 50 reads from 101 and 150 reads from 150. _endId
     * bounds the output.
     */
    fun readProfile(commandId: Long, stream: OutputStream) {
        if (_startId == -1L) {
            return
        }
        val logger = timeLogger
        // The flush happens under the lock so that buffered records are in the files before the
        // read begins.
        runWithLock {
            logger.flush()
        }
        // runBlocking holds the calling thread until the whole JSON output has been written to the
        // stream.
        runBlocking {
            val maxStartId = _startId + 1L
            val startId = Math.max(maxStartId, commandId)
            val reader = createMpsReader()
            val flow = logger.read(startId, reader)
            // json
            val json = ProfileEChartDataJson(flow, stream, _endId)
            json.fileOut()
        }
    }

    override suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData> {
        val logger = cmdLogger
        runWithLock {
            logger.flush()
        }
        return logger.read(commandId, createCmdReader())
    }

    /**
     * Same bounds as readProfile but written as CSV, and without the never-started check: with
     * _startId -1, the lower bound is max(0, commandId).
     */
    fun exportProfile(commandId: Long, stream: OutputStream) {
        val logger = timeLogger
        runWithLock {
            logger.flush()
        }
        runBlocking {
            val maxStartId = _startId + 1L
            val startId = Math.max(maxStartId, commandId)
            val reader = createMpsReader()
            val flow = logger.read(startId, reader)
            // csv
            val csv = ProfileEChartDataCsv(flow, stream, _endId)
            csv.fileOut()
        }
    }

    private fun createCmdReader(): ISeqLogRecordReader<ProfileCmdData> {
        return AbstractSeqLogger.createReader(ProfileCmdData::class.java)
    }

    private fun createMpsReader(): ISeqLogRecordReader<ProfileLogData> {
        return AbstractSeqLogger.createReader(ProfileLogData::class.java)
    }

    /**
     * Only loggers that were already created are closed, so closing never creates a logger or its
     * directory.
     */
    override fun closeCore() {

        if (_timeLogger.isInitialized()) {
            timeLogger.close()
        }
        if (_cmdLogger.isInitialized()) {
            cmdLogger.close()
        }
    }

    /**
     * Accessing both loggers here creates them, along with the directory, if they do not exist
     * yet.
     */
    fun clearOldLog(endTimeBefore: LocalDate) {
        AbstractSeqLogger.clearOldLogByName(timeLogger, endTimeBefore)
        AbstractSeqLogger.clearOldLogByName(cmdLogger, endTimeBefore)
    }

    /**
     * Fixes the end of the window at the current commandId and saves it, so reads after a restart
     * stop at the same id.
     */
    private fun stopLogger() {
        _isEnabled = false
        _endId = commandId.get()
        writeCubePluginState()
    }

    /**
     * Selects records by a time range instead of by command id, using the profile-timing logger.
     */
    override suspend fun readProfileFlow(startTime: LocalDateTime, endTime: LocalDateTime): Flow<ProfileLogData> {
        val logger = timeLogger
        runWithLock {
            logger.flush()
        }
        return logger.read(startTime, endTime, createMpsReader())
    }

    companion object {
        const val cubeProfilePluginStateFile = "record.json"
        /**
         * These helpers read the state file directly, so cubeLogDirPath must be the cube's own
         * directory (logDirPath/cubeName).
         */
        fun existsRecord(cubeLogDirPath: String): Boolean {
            val cubeProfileStateFile = Paths.get(cubeLogDirPath, cubeProfilePluginStateFile).toFile()
            return cubeProfileStateFile.exists()
        }

        /**
         * Returns false when the state file is absent; otherwise returns the saved enabled flag.
         */
        fun isEnabled(cubeLogDirPath: String): Boolean {
            val enabled: Boolean
            if (existsRecord(cubeLogDirPath)) {

                val cubeProfileStateFile = Paths.get(cubeLogDirPath, cubeProfilePluginStateFile).toFile()
                val states = JsonHelper.mapper.readValue(cubeProfileStateFile, CubeProfilePluginState::class.java)
                enabled = states.enabled
            } else {
                enabled = false
            }
            return enabled
        }
    }
}
