/*
 * Records a performance profile for each command, per cube, and serves those profiles back for
 * reading, export and top-N charts. OlapProfileLogPlugin is the workspace-level plugin; it creates
 * a CubeProfileLogPlugin for each cube, and its files live under rootPath/olaplogs/profile/<cube>.
 * write builds two LogMessages that share one commandId: one holds the command text, the other a
 * comma-separated statistics line. When tryGetCubePluginWithoutLazyLoad returns null, readers fall
 * back to a TopProfileReader over the files on disk. A handler on the context's collecting event
 * runs cleanLog once a day after a scheduled time.
 */
package kd.bos.olap.log

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.performanceStatistics.TopProfileEChartData
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.TimeSeqLogNameStrategy
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

class OlapProfileLogPlugin(internal val rootPath: String,
                           pluginContext: OlapWorkspacePluginContext,
                           private val configItems:WebOlapConfigItemCollection)
    : OlapMessagePlugin<ProfileLogElem,CubeProfileLogPlugin>(pluginContext) {
    /**
     * File-name strategies for the "cmd" (command text) and "mps" (statistics) logs. The
     * TopProfileReader fallbacks use them when no cube plugin is loaded.
     */
    val commandLogNameStrategy = AbstractSeqLogger.createStrategy(ProfileCmdData::class.java, COMMAND_LOG_PREFIX)
    val profileLogNameStrategy = AbstractSeqLogger.createStrategy(ProfileLogData::class.java, PROFILE_LOG_PREFIX)
    /**
     * The first cleanup is due at 02:19 tomorrow. Each run moves it on by one day only, so after
     * several idle days the following collecting events keep cleaning until the time catches up.
     */
    private var _nextCleanLogTime: LocalDateTime = LocalDate.now().plusDays(1).atStartOfDay().plusHours(2).plusMinutes(19)
    override fun getKey() = pluginKey
    init {
        // Runs on every collecting event, but only calls cleanLog once the scheduled time has
        // passed.
        context.collecting += { _, _ ->
            val now = LocalDateTime.now()
            if(now.isAfter(_nextCleanLogTime)) {
                cleanLog()
                _nextCleanLogTime = _nextCleanLogTime.plusDays(1)
            }
        }
    }

    /**
     * Read from the config collection on every access, so a changed value takes effect without a
     * restart.
     */
    val slowQueryTime :Int get() = configItems.slowQueryTimeConfigItem.value
    override fun getCubePluginKey() = pluginKey

    override fun onError(ex: Throwable) {
        log.error("Failed to write profile.", ex)
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext)
            = CubeProfileLogPlugin(Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME).toString(), context, this)

    /**
     * A slow command is written even when the cube plugin is not enabled; any other command is
     * dropped unless the plugin is enabled. The id comes from the cube plugin's own counter, so
     * ids are unique only within one cube.
     */
    fun write(cubeName:String, commandType:String, command:Any?,ctx: ICommandStatistics ,isSlowCommand :Boolean= false,traceId :Long?) {
        val cubePlugin = if(isSlowCommand){
            getOrCreateCubePlugin(cubeName)
        }else{
            getOrCreateCubePlugin(cubeName)?.takeIf { it.enabled }
        }
        cubePlugin?.let { plugin->
            val commandId = plugin.commandId.incrementAndGet()
            write(commandType, commandId, command,ctx, plugin, traceId)
        }
    }

    /**
     * Returns the already-loaded plugin, or creates one only if the cube's on-disk state says
     * recording is enabled. This lets stop on a never-started cube avoid creating a plugin.
     */
    private fun tryGetCubePluginWithStartRecord(cubeName: String): CubeProfileLogPlugin?{
        val plugin = tryGetCubePluginWithoutLazyLoad(cubeName)
        if(plugin != null) return plugin
        val cubeProfilePathStr = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString()
        return if(CubeProfileLogPlugin.isEnabled(cubeProfilePathStr)){
            getOrCreateCubePlugin(cubeName)
        }else{
            null
        }
    }

    /**
     * The command's hash depends on its type. Null gives an empty hash, and a String or executor
     * is hashed by its text. Any other type throws RuntimeException before anything is written.
     */
    private fun write(commandType:String, commandId:Long, command:Any?,ctx:ICommandStatistics, cubePlugin: CubeProfileLogPlugin,traceId :Long?) {

        val hashCode:String
        val commandMsg = LogMessage()
        when (command) {
            null -> {
                commandMsg.setCommand(commandId, null as CommandInfo?)
                hashCode = ""
            }
            is String -> {
                hashCode = getHashcodeString(command)
                commandMsg.setCommand(commandId, command)
            }
            is AbstractCommandExecutor -> {
                val commandText = command.commandStr
                hashCode = getHashcodeString(commandText)
                commandMsg.setCommand(commandId, commandText)
            }
            is CommandInfo -> {
                commandMsg.setCommand(commandId, command)
                // Hashed only after setCommand, because the hash is read from commandMsg.cmdData.
                hashCode = getHashcodeString(commandMsg.cmdData)
            }
            else -> {
                throw RuntimeException("not support. " + command::class.java)
            }
        }
        val profileMsg = LogMessage()

        // The line holds, in order: begin time in hex, trace id in hex (empty if null), thread
        // name, command type and hash. Then comes one field for each statistic other than begin.
        // For example, a begin of 255 is written as "ff".
        profileMsg.setCommand(commandId) { writer ->
            val beginTime = ctx.getState(CommandStatisticsItem.StandardCommandStatisticsItems.begin).toString(16)
            writer.write(beginTime)
            writer.write(separator)
            val traceIdStr = traceId?.toString(16) ?: ""
            writer.write(traceIdStr)
            writer.write(separator)
            writer.write(Thread.currentThread().name)
            writer.write(separator)
            writer.write(commandType)
            writer.write(separator)
            writer.write(hashCode)
            ctx.forEach{
                val item = it.first as CommandStatisticsItem
                val cost = (it.second as Number).toLong()
                // Begin has already been written as the first field, so it is skipped here to
                // avoid a duplicate column.
                if(item == CommandStatisticsItem.StandardCommandStatisticsItems.begin) return@forEach
                writer.write(separator)
                // A negative cost still gets its separator but an empty value, which keeps later
                // columns in their positions.
                if(cost>=0L){
                    writer.write(cost.toString(16))
                }
            }
        }
        val msg = ProfileLogElem(commandId, commandMsg, profileMsg)
        cubePlugin.write(msg)
    }

    fun start(cubeName: String) {
        getOrCreateCubePlugin(cubeName)?.start()
    }

    fun stop(cubeName: String) {
        tryGetCubePluginWithStartRecord(cubeName)?.stop()
    }

    /**
     * Checks only the on-disk state and never creates a cube plugin.
     */
    fun isEnabledRecord(cubeName: String):Boolean{
        val path = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString()
        return CubeProfileLogPlugin.isEnabled(path)
    }

    fun readProfile(cubeName: String, commandId: Long, stream: OutputStream) {
        val path = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString()
        // The plugin is created only if a record file exists, so reading an unknown cube does not
        // create one.
        if(CubeProfileLogPlugin.existsRecord(path)) {
            getOrCreateCubePlugin(cubeName)?.readProfile(commandId, stream)
        }
    }

    fun readProfileCommand(cubeName: String, commandId: Long, stream: OutputStream) {
        // Uses the command-log strategy for the fallback reader, because command text lives in the
        // "cmd" files.
        val cubePlugin: IProfileReader = tryGetCubePluginWithoutLazyLoad(cubeName) ?: TopProfileReader(cubeName,  commandLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        readCommand(cubePlugin, commandId, stream)
    }

    private fun readCommand(cubePlugin: IProfileReader, commandId: Long, stream: OutputStream) {
        runBlocking {
            // The callback writes the matching command's text as UTF-8 and returns true only for
            // the requested id.
            cubePlugin.readCommandLines { cmdData ->
                if(cmdData.id == commandId) {
                    stream.write(cmdData.command.toByteArray())
                    true
                } else {
                    false
                }
            }
        }
    }


    fun exportProfile(cubeName: String, commandId: Long, stream: OutputStream) {
        // Unlike readProfile, this creates the cube plugin without checking for an existing
        // record.
        getOrCreateCubePlugin(cubeName)?.also { cubePlugin ->
            cubePlugin.exportProfile(commandId, stream)
        }
    }

    fun readTopProfile(cubeName: String,top: Int,startTime: LocalDateTime,endTime: LocalDateTime,outputStream: OutputStream){
        // If the cube has no profile directory, the method returns without writing anything to
        // outputStream.
        if(!isExistsCubeProfileDir(cubeName)) return

        val cubePlugin: IProfileReader = tryGetCubePluginWithoutLazyLoad(cubeName) ?: TopProfileReader(cubeName,  profileLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        // Keeps the top entries across all the lines added before fileOut renders them.
        val pieChartData = TopProfileEChartData(outputStream, top)
        runBlocking {
            pieChartData.addLines(cubePlugin.readProfileFlow(startTime,endTime),cubeName)
            pieChartData.fileOut()
        }

    }

    /**
     * 检查该模型的profile日志目录是否存在
     */
    private fun isExistsCubeProfileDir(cubeName: String): Boolean {
        val cubeProfileLogPath = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toFile()
        return cubeProfileLogPath.exists()
    }

    fun readOlapTopProfile(top: Int,startTime: LocalDateTime,endTime: LocalDateTime,outputStream: OutputStream){
        val pieChartData = TopProfileEChartData(outputStream, top)
        runBlocking {
            // Lines from every cube are fed into one chart object, so the top-N ranking covers the
            // whole server.
            getCubePlugins().buffer().collect {
                pieChartData.addLines(it.readProfileFlow(startTime,endTime),it.cubeName)
            }
            pieChartData.fileOut()
        }

    }

    /**
     * Takes cubes that both exist on the server and have a profile directory. Only cubes with a
     * plugin from tryGetCubePluginWithoutLazyLoad are emitted, and the rest are skipped rather
     * than read through TopProfileReader.
     */
    private fun getCubePlugins(): Flow<IProfileReader> {
        val existCubes = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME).toFile()
            .listFiles()?.map { it.name }?.toSet() ?: emptySet()
        val cubes = HttpOlapServer.current.olapServer.cubes.toMutableSet()
        cubes.retainAll(existCubes)
        return flow {
            cubes.forEach { cubeName ->
                val plugin: IProfileReader? = tryGetCubePluginWithoutLazyLoad(cubeName)
                if(plugin != null){
                    emit(plugin)
                }
            }
        }

    }

    /**
     * 导出该模型的Top性能记录(CSV)
     */
    fun exportTopProfile(cubeName: String, top: Int, startTime: LocalDateTime, endTime: LocalDateTime, outputStream: OutputStream){
        // Reads the statistics log through the fallback reader when no plugin is loaded, then
        // writes the per-cube CSV.
        val cubePlugin: IProfileReader = tryGetCubePluginWithoutLazyLoad(cubeName) ?: TopProfileReader(cubeName,  profileLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        val pieChartData = TopProfileEChartData(outputStream, top)
        runBlocking {
            pieChartData.addLines(cubePlugin.readProfileFlow(startTime,endTime),cubeName)
            pieChartData.fileOutCubeCsv()
        }

    }

    /**
     * 导出全部模型的Top性能记录(CSV)
     */
    fun exportOlapTopProfile(top: Int,startTime: LocalDateTime,endTime: LocalDateTime,outputStream: OutputStream) {
        val pieChartData = TopProfileEChartData(outputStream, top)
        runBlocking {
            getCubePlugins().buffer().collect {
                pieChartData.addLines(it.readProfileFlow(startTime,endTime),it.cubeName)
            }
            pieChartData.fileOutOlapCsv()
        }
    }

    private fun cleanLog() {
        val logDir = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME).toFile()
        if(logDir.exists()){
            // The cutoff date. For example, a history of 7 days checked on the 10th gives a cutoff
            // of the 3rd.
            val maxHistoryDay = LocalDate.now().minusDays(configItems.maxPerformanceLogHistory.toLong())
            val cubes = HttpOlapServer.current.olapServer.cubes.toSet()
            deleteProfileLog(logDir, cubes, maxHistoryDay)
        }

    }
    /**
     * Handles each cube directory in one of three ways. An empty directory, or one holding only
     * the state file, is removed only if the cube no longer exists. If a plugin is loaded, the
     * plugin clears its own old logs. Otherwise, expired files are deleted directly by name.
     */
    private fun deleteProfileLog(logDir:File, cubes:Set<String>, maxHistoryDay:LocalDate){
        logDir.listFiles()?.forEach { cubeDir ->
            if(!cubeDir.isDirectory) return@forEach
            val childLogList = cubeDir.listFiles()
            //目录为空或只有record.json时,模型已不存在则删除整个目录
            if(childLogList == null || childLogList.isEmpty() || (childLogList.size == 1 && childLogList[0].name == CubeProfileLogPlugin.cubeProfilePluginStateFile)){
                if(!cubes.contains(cubeDir.name)){
                    cubeDir.deleteRecursively()
                }
                return@forEach
            }
            //获取模型名
            val cubeName = cubeDir.name
            //获取该模型下的命令记录插件
            val cubeProfileLogPlugin: CubeProfileLogPlugin? = tryGetCubePluginWithoutLazyLoad(cubeName)
            if(cubeProfileLogPlugin != null){
                cubeProfileLogPlugin.clearOldLog(maxHistoryDay)
                return@forEach
            }
            //插件未加载时,按文件名直接删除过期日志
            childLogList
                    //过滤出过期日志
                    .filter { TimeSeqLogNameStrategy.getRemoveFileFlag(it.name, COMMAND_LOG_PREFIX, maxHistoryDay) || TimeSeqLogNameStrategy.getRemoveFileFlag(it.name, PROFILE_LOG_PREFIX, maxHistoryDay) }
                    //删除过滤出的文件
                    .forEach {
                        it.delete()
                    }
        }
    }

    /**
     * Exposes the same deletion to other code in the module, with a caller-chosen directory, cube
     * set and cutoff.
     */
    internal fun cleanProfileLog(logDir:File, cubes:Set<String>, maxHistoryDay:LocalDate){
        deleteProfileLog(logDir, cubes, maxHistoryDay)
    }

    companion object{
        val pluginKey:Class<OlapProfileLogPlugin> = OlapProfileLogPlugin::class.java
        private val log = LoggerFactory.getLogger(pluginKey)
        const val OLAP_LOG_DIR_NAME = "olaplogs"
        const val PROFILE_LOG_DIR_NAME = "profile"
        const val COMMAND_LOG_PREFIX = "cmd"
        const val PROFILE_LOG_PREFIX = "mps"
        const val PROFILE_LOG_MAX_NUMBER = 2000L
        const val LOG_ZIP_FILE_COUNT = 10
        const val LOG_FAULT_TOLERANCE = 20
        private const val separator = ","
        private val separatorByte = separator.toByteArray()[0]
        /**
         * Polynomial hash with multiplier 31 over UTF-16 code units in unsigned 64-bit arithmetic,
         * which wraps on overflow, printed in base 36. For example, "ab" gives 97, then
         * 31*97+98=3105, which is "2e9".
         */
        private fun getHashcodeString(s: String): String {
            var h = 0uL
            s.forEach { c->
                h = 31u * h + c.code.toULong()
            }
            return h.toString(36)
        }
        private fun ByteBuffer.findSeparatorPosition():Int{
            // Scans up to the capacity rather than the limit, and returns -1 when there is no
            // comma.
            for(p in 0 until this.capacity()){
                if(this[p] == separatorByte)
                    return p
            }
            return -1
        }
        /**
         * Hashes the bytes after the first comma as big-endian 8-byte longs; fewer than 8 trailing
         * bytes are ignored. For example, with the comma at 3 and a limit of 20, the longs at 4
         * and 12 are read. With no comma, reading starts at 0.
         */
        private fun getHashcodeString(buf: ByteBuffer):String {
            val p = buf.findSeparatorPosition()
            var h = 0uL
            for(i in p + 1 + 8 .. buf.limit() step 8){
                h = 31u * h + buf.getLong(i - 8).toULong()
            }
            return h.toString(36)
        }
    }
}
