/*
 * Serves the queryTransactionTraceInfo plugin function. It checks cell keys, a measure name, a
 * deadline, a limit and a paging token from the command parameters, reads redo trace pages for the
 * cube from the server, and returns them as JSON history joined with transaction log records.
 * During the read, execute pushes a cancellable, a timeout wrapper and a perf-info object onto
 * OlapContext and pops them in reverse order. StatisticsInfo makes sure command statistics exist
 * for the call. Afterwards, perf counters go into those statistics and a profile log entry is
 * written, marked slow when the elapsed seconds pass the configured threshold.
 */
package kd.bos.olap.log

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.type.CollectionType
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.HashMap
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.RedoRecordTraceInfo
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.RedoBloomFilterPerfInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * Holds only the server and a constant action label as instance state, so one executor can serve
 * many calls; everything per call lives in locals of execute.
 */
class TransactionTraceFunctionExecutor(private val olapServer: OlapServer) : PluginFunctionExecutor() {

    companion object {
        private const val param_limit = "limit"
        private const val param_deadlineTime = "deadlineTime"
        private const val param_nextToken = "nextToken"
        private const val param_cellKey = "cellKey"
        private const val param_measureName = "measureName"
        private const val result_history = "history"
        private const val result_nextToken = "nextToken"
        private const val result_currentStorage = "currentStorage"
        private const val result_realDeadlineTime = "realDeadlineTime"
        private const val result_timeout = "timeout"
        private const val result_perfInfo = "perfInfo"
        private const val timeout_checkInternal = 1

        /**
         * Used both to parse the deadlineTime parameter and to format times in the results, so a
         * deadline must be written in the same 24-hour, second-precision form the results use.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val mapper = ObjectMapper()

        /**
         * Reads and writes go straight to the config item, so a change applies to the next execute
         * call; the value is given to CancellableToken.withTimeout for the whole redo read.
         */
        var transactionTraceTimeout: Long
            get() {
                return OlapConfigItems.transactionTraceTimeoutConfigItem.value
            }
            set(value) {
                OlapConfigItems.transactionTraceTimeoutConfigItem.value = value
            }
        /**
         * writeProfileLog compares StatisticsInfo.executeTimeSeconds against this; only a call
         * lasting strictly longer than this many seconds is marked slow.
         */
        var slowTraceTimeSeconds: Long
            get() {
                return OlapConfigItems.slowTraceTimeSecondsConfigItem.value
            }
            set(value) {
                OlapConfigItems.slowTraceTimeSecondsConfigItem.value = value
            }
    }

    /**
     * Label written with each profile log entry of this function.
     */
    private val action = "cube:trace"

    /**
     * Built first in execute, so its start time also covers parameter parsing; execute's outer
     * finally releases it even when parsing throws.
     */
    class StatisticsInfo(val command: FunctionCommandInfo) {
        private val statistics = OlapContext.tryGetContext(ICommandStatistics::class.java)
        /**
         * A new statistics object is created and pushed only when the context has none, so the
         * StandardCommandStatistics.inc calls below always have a target; release pops it.
         * pushedStatistics is null whenever an existing one is reused, so the !! below is reached
         * only when statistics is null.
         */
        private val pushedStatistics = if (statistics == null) {
            StandardCommandStatistics.createCommandStatistics().also { OlapContext.push(it) }
        } else {
            null
        }
        val commandStatistics = statistics ?: pushedStatistics!!

        /** Pops the statistics object pushed above, if any; execute calls it on every path. */
        fun release() {
            pushedStatistics?.let { OlapContext.pop(it) }
        }
        private val startDate = Date()
        /**
         * Wall-clock milliseconds since construction, recomputed on every read.
         */
        private val executeTime: Long
            get() {
                return Date().time - (startDate.time)
            }
        /**
         * Converts the milliseconds to fractional seconds; for example 2500 ms reads as 2.5.
         */
        val executeTimeSeconds: Float
            get() = this.executeTime.toFloat() / 1000
    }

    override val name: String
        get() = "queryTransactionTraceInfo"
    override val description: String
        get() = Res.transactionTraceFunctionExecutorDescription

    override fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag {
        val statisticsInfo = StatisticsInfo(command)
        try {
            // get cube name
            val cubeName = cubeContext?.cubeName ?: throw Res.getNullPointerException(Res.cubeNameEmptyException)
            // Each getter below checks its text and throws before any context is pushed, so a bad
            // parameter leaves only the statistics to release. They run in this order, so a cell
            // key error is reported before a deadline or measure error.
            val parameters = command.parameters
            val token = parameters.nextToken
            val cellKey = parameters.cellKey
            val limit = parameters.limit
            val deadlineTime = parameters.deadlineTime
            val measureName = parameters.measureName
            // Counts parsed list entries, so at most 64 cell keys per call; a single wrapped
            // object counts as one.
            require(cellKey.size <= 64) { Res.transactionTraceCellKeyNumberException }
            val result = PropertyBag()
            // Reuses a cancellable already on the context so an outer cancel also stops the trace;
            // otherwise a fresh token is created.
            val cl = OlapContext.tryGetContext(
                ICancellable::class.java
            ) ?: CancellableToken.createCancellable()
            val timeoutCancellable: ICancellable =
                CancellableToken.withTimeout(cl, transactionTraceTimeout, timeout_checkInternal)
            val perfInfo = RedoBloomFilterPerfInfo()

            // Pushed in this order and popped in reverse in the finally block, so the context
            // stack returns to its earlier shape even when the read throws or the empty-result
            // branch returns early.
            val contextList = listOf(cl, timeoutCancellable, perfInfo)

            try {
                contextList.forEach { OlapContext.push(it) }

                // use closes the trace info when the block ends, including the early return for an
                // empty result.
                olapServer.getRedoTraceInfo(cubeName, cellKey, measureName, token, deadlineTime).use {
                    val iterator = it.iterable.iterator()
                    val redoTraces = arrayListOf<RedoRecordTraceInfo>()
                    var nextToken = 0L

                    try {
                        val ct = CancellableToken.continueToken
                        // Whole pages are appended before the limit is checked, so the result can
                        // exceed it: with limit 10 and pages of 8 records, two pages give 16
                        // traces.
                        while (ct.canContinue() && iterator.hasNext()) {
                            val pageRecords = iterator.next()

                            for (record in pageRecords.records) {
                                redoTraces.add(record)
                            }

                            // Keeps the lsn of the last page read; it is returned as the nextToken
                            // result, and the caller can send it back as the nextToken parameter.
                            nextToken = pageRecords.lsn

                            if (redoTraces.size >= limit) {
                                break
                            }
                        }
                    } catch (e: CancellableToken.TimeOutException) {
                        perfInfo.timeout = true
                    }

                    StandardCommandStatistics.inc(
                        CommandStatisticsItem.selectOutputCount,
                        redoTraces.size.toLong()
                    )

                    // currentDeadlineTime is treated as epoch milliseconds; dividing by 1000 drops
                    // the sub-second part before formatting in the system zone. A null value
                    // yields an empty string.
                    val t = iterator.currentDeadlineTime
                    val realDeadlineTime = if(t != null) {
                        Instant.ofEpochSecond(t / 1000)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDateTime().format(dateFormat)
                    } else {
                        ""
                    }

                    result.set(
                        "realDeadlineTime",
                        realDeadlineTime
                    )

                    // This branch returns before the timeout key is set and before the statistics
                    // counters and profile log below run; the finally blocks still pop the
                    // contexts and release the statistics.
                    if (redoTraces.isEmpty()) {
                        result.set("history", mapper.writeValueAsString(arrayOfNulls<TransactionTraceInfo>(0)))
                        result.set("nextToken", "")
                        result.set("perfInfo", mapper.writeValueAsString(perfInfo))
                        return result
                    }

                    // The cast assumes the transaction log plugin is registered in the workspace;
                    // its records supply the ids and times used in getHistoryRecords.
                    val plugin = olapContext.plugins.tryGet(OlapTransactionLogPlugin.pluginKey) as OlapTransactionLogPlugin

                    val history = getHistoryRecords(plugin, cubeName, redoTraces.toTypedArray())

                    result.set("history", mapper.writeValueAsString(history))
                    result.set("nextToken", if (redoTraces.isEmpty()) "" else nextToken.toString())
                    result.set("timeout", perfInfo.timeout.toString())
                }
            } finally {
                // Pops in reverse push order, so the perf info comes off first and the cancellable
                // last.
                for (i in contextList.size - 1 downTo 0) {
                    OlapContext.pop(contextList[i])
                }
            }

            // Redo query and bloom filter hit counts from perfInfo are recorded as selectCount and
            // writeCount.
            StandardCommandStatistics.inc(CommandStatisticsItem.selectCount, perfInfo.queryRedoCount)
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, perfInfo.hitBloomFilterCount)

            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
            // 日志
            writeProfileLog(cubeName, statisticsInfo)
            // Serialized after the profile log is written, so the counters it shows are the final
            // ones for the call.
            result.set("perfInfo", mapper.writeValueAsString(perfInfo))

            return result
        } finally {
            statisticsInfo.release()
        }
    }

    /**
     * Closes the statistics with nanoseconds since their begin time. Slowness is judged from
     * StatisticsInfo's wall-clock seconds instead, and the flag is passed to the profile log
     * plugin.
     */
    private fun writeProfileLog(cubeName: String, statisticsInfo: StatisticsInfo) {
        statisticsInfo.commandStatistics.reportState(
            StandardCommandStatistics.end,
            System.nanoTime() - statisticsInfo.commandStatistics.beginNanoTime
        )
        val isSlowCommand = statisticsInfo.executeTimeSeconds > slowTraceTimeSeconds
        (olapServer.plugins.tryGet(OlapProfileLogPlugin.pluginKey) as OlapProfileLogPlugin)
            .write(cubeName, action, statisticsInfo.command, statisticsInfo.commandStatistics, isSlowCommand, null)
    }

    /**
     * Makes one readRecords call for all transaction ids and pairs the results by position, so it
     * relies on readRecords returning one entry per id in the same order.
     */
    private fun getHistoryRecords(
        plugin: OlapTransactionLogPlugin,
        cubeName: String,
        redoTraces: Array<RedoRecordTraceInfo>
    ): List<TransactionTraceInfo> {
        val transactionIds = redoTraces.map { it.transactionId }

        val records = plugin.readRecords(cubeName, transactionIds.toTypedArray())

        return records.mapIndexed { index, record ->
            if (record != null) {
                // A log record time is taken as epoch milliseconds and formatted to seconds; if it
                // is null, the redo trace's own time string is used.
                val time = record.time?.let {
                    Instant.ofEpochSecond(it / 1000)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime().format(dateFormat)
                } ?: (redoTraces[index].time)

                TransactionTraceInfo(
                    record.id,
                    if (record.traceId == -1L) null else record.traceId,
                    time,
                    redoTraces[index].value,
                    redoTraces[index].storageName,
                    redoTraces[index].cellKeyIndex
                )
            } else {
                // With no log record, the redo trace's transaction id and time are used and no
                // trace id is set.
                TransactionTraceInfo(
                    redoTraces[index].transactionId,
                    null,
                    redoTraces[index].time,
                    redoTraces[index].value,
                    redoTraces[index].storageName,
                    redoTraces[index].cellKeyIndex
                )
            }
        }
    }

    /**
     * Accepts either a JSON array of objects or one object, and each object must map strings to
     * strings.
     */
    private val ImmutablePropertyBag.cellKey: List<Map<String, String>>
        get() {
            val cellKey = get<String>(param_cellKey)
            if (cellKey.isEmpty()) {
                throw Res.getNullPointerException(Res.transactionTraceCellKeyNullException)
            }
            // Text must start with an object or array bracket; anything else fails here before
            // Jackson is tried.
            require(cellKey.startsWith("{") || cellKey.startsWith("[")) {
                throw Res.getRuntimeException(Res.transactionTraceCellKeyFormatException)
            }
            // a single object without ';' is wrapped into a list
            val processedJsonString = if (cellKey.startsWith("{") && cellKey.endsWith("}") && !cellKey.contains(";")) {
                "[$cellKey]"
            } else {
                cellKey
            }
            // Builds a List of HashMap<String, String> type so Jackson keeps entries as string
            // maps; a parse failure of any kind is rethrown as the same format exception.
            val typeFactory = JsonHelper.mapper.typeFactory
            val listType: CollectionType = typeFactory.constructCollectionType(
                List::class.java,
                typeFactory.constructMapType(HashMap::class.java, String::class.java, String::class.java)
            )
            try {
                return JsonHelper.mapper.readValue<List<Map<String, String>>>(
                    processedJsonString,
                    listType
                )
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.transactionTraceCellKeyFormatException)
            }
        }

    /**
     * Empty text is rejected; the value is passed to getRedoTraceInfo unchanged.
     */
    private val ImmutablePropertyBag.measureName: String
        get() {
            val measureName = get<String>(param_measureName)
            if (measureName.isEmpty()) {
                throw Res.getNullPointerException(Res.transactionTraceMeasureNameNullException)
            }
            return measureName
        }

    /**
     * An empty value and a value that does not match dateFormat raise different exceptions.
     */
    private val ImmutablePropertyBag.deadlineTime: LocalDateTime
        get() {
            val deadlineTime = get<String>(param_deadlineTime)
            if (deadlineTime.isEmpty()) {
                throw Res.getNullPointerException(Res.transactionTraceDeadlineTimeNullException)
            }
            return parseLocalDateTime(deadlineTime)
                ?: throw Res.getRuntimeException(Res.transactionTraceDeadlineTimeFormatException)
        }

    private val ImmutablePropertyBag.limit: Int
        get() {
            // Non-integer text falls back to 10; the range 0 to 1000 is inclusive, so "1000"
            // passes and "1001" throws.
            val limit = get<String>(param_limit).toIntOrNull() ?: 10
            if (limit !in 0..1000) {
                throw Res.getRuntimeException(Res.transactionTraceLimitRangeException, limit, 0, 1000)
            }
            return limit
        }

    /**
     * Non-numeric text, including empty text, gives null, and null is passed on to
     * getRedoTraceInfo as the token.
     */
    private val ImmutablePropertyBag.nextToken: Long?
        get() {
            return get<String>(param_nextToken).toLongOrNull()
        }

    /**
     * Returns null on a parse failure so the caller can raise its own format exception.
     */
    private fun parseLocalDateTime(deadlineTime: String): LocalDateTime? {
        return try {
            LocalDateTime.parse(deadlineTime, dateFormat)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * Rebuilt on each read. It declares five parameters and six result keys from the companion
     * constants.
     */
    override val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description, false)
            .addParameter(
                FunctionInfo.ParameterItem(
                    param_cellKey,
                    Res.transactionTraceParam_1,
                    "string",
                    true,
                    false
                )
            ).addParameter(
                FunctionInfo.ParameterItem(
                    param_measureName,
                    Res.transactionTraceParam_5,
                    "string",
                    true,
                    false
                )
            ).addParameter(
                FunctionInfo.ParameterItem(
                    param_nextToken,
                    Res.transactionTraceParam_2,
                    "long",
                    false,
                    false
                )
            ).addParameter(
                FunctionInfo.ParameterItem(
                    param_deadlineTime,
                    Res.transactionTraceParam_3,
                    "string",
                    true,
                    false
                )
            ).addParameter(
                FunctionInfo.ParameterItem(
                    param_limit,
                    Res.transactionTraceParam_4,
                    "int",
                    true,
                    false
                )
            )
            .addResult(
                FunctionInfo.ResultItem(
                    result_history, null,
                    "json"
                )
            )
            .addResult(
                FunctionInfo.ResultItem(
                    result_currentStorage, null,
                    "string"
                )
            ).addResult(
                FunctionInfo.ResultItem(
                    result_nextToken, null,
                    "string"
                )
            ).addResult(
                FunctionInfo.ResultItem(
                    result_realDeadlineTime, null,
                    "string"
                )
            ).addResult(
                FunctionInfo.ResultItem(
                    result_perfInfo, null,
                    "json"
                )
            ).addResult(
                FunctionInfo.ResultItem(
                    result_timeout, null,
                    "string"
                )
            )
}
