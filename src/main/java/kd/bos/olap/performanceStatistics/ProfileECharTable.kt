/*
 * Turns profile log records into chart data: one row per command holding a numeric thread id, its
 * identifiers, time points and counters, plus a thread table giving each id's name. The init block
 * also builds the column titles and the spans between consecutive time points, so all properties
 * are fixed at construction.
 */
package kd.bos.olap.performanceStatistics

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem

@Suppress("MemberVisibilityCanBePrivate")
class ProfileECharTable(timeData: Array<ProfileLogData>, minBeginTime: Long) {

    companion object {
        private val threadDimension = arrayOf("index", "name")
        /**
         * Each command row starts with four identifying columns, so time point k sits at column k
         * + 4.
         */
        private const val timePointStartIndex = 4
    }

    val minTime = minBeginTime

    val command: ECharCommand

    private val _threadData : Array<Array<Any>>

    val timeSpanInfo: Array<ECharTimeSpanInfo>

    val timeOrderIndex: Array<Int>

    val dimension: Array<TableTitle>

    private val _colorArray: Array<String>

    val thread: ECharThread

    init {
        dimension = arrayOf(
            TableTitle(caption = Res.thread, title = "Thread", description = Res.threadDescription),
            TableTitle(caption = Res.commandType, title = "CommandType", description = Res.commandTypeDescription),
            TableTitle(caption = Res.commandId, title = "CommandId", description = Res.commandIdDescription),
            TableTitle(caption = Res.traceId, title = "TraceId", description = Res.traceIdDescription),
        ).plus(
            CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo.map { TableTitle(caption = it.caption, title = it.captionResKey, description = it.description) }
        )
        _colorArray = arrayOf("#096", "#ffde33", "#ff9933", "#cc0033", "#660099")
        val timePointInfo = CommandStatisticsItem.StandardCommandStatisticsItems.timePointInfo
        // Maps each time point to its row column, so a time point with index 0 becomes column 4,
        // the begin value.
        timeOrderIndex = timePointInfo.map { x -> x.index + timePointStartIndex }.toTypedArray()
        // Every time point but the last opens a span that ends at the next one, so N points give N
        // − 1 spans; span 0 runs from timeOrderIndex[0] to timeOrderIndex[1] and takes the palette
        // color at its position.
        timeSpanInfo = timePointInfo.filterIndexed { index, _ -> index != (timeOrderIndex.size - 1) }.mapIndexed { index, x ->
            ECharTimeSpanInfo(
                caption = x.caption,
                color = _colorArray[index],
                beginIndex = timeOrderIndex[index],
                endIndex = timeOrderIndex[index + 1]
            )
        }.toTypedArray()

        // Insertion order makes thread ids follow first appearance.
        val threadMap = linkedMapOf<String, Int>()
        command = ECharCommand(
            timeData.map {
            val threadName = it.threadName
            // A new thread name gets the current map size as its id, so the first thread gets 0
            // and the next 1; repeated names keep their first id.
            threadMap.putIfAbsent(threadName, threadMap.count())
            arrayOf(
                threadMap[threadName].toString(),
                it.commandType,
                it.commandId,
                it.traceId,
                it.begin,
                it.waitingMetadataLock,
                it.calculating,
                it.writing,
                it.finishing,
                it.end,
                it.selectCount,
                it.writeCount,
                it.metadataLockTimeSpan,
                it.dataLockTimeSpan,
                it.selectOutputCount,
                it.addCount,
                it.validWriteCount
            )
        }.toTypedArray())

        // Rows of id and name in id order, matching threadDimension.
        _threadData = threadMap.map { arrayOf<Any>(it.value, it.key) }.toTypedArray()
        thread = ECharThread(dimension = threadDimension, data = _threadData)
    }


}
