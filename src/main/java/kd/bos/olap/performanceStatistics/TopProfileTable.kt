/*
 * Turns kept profile records into a chart table, built once in the constructor. command holds one
 * row of values per record, and dimension holds the column titles for those rows.
 */
package kd.bos.olap.performanceStatistics

import kd.bos.olap.log.TopProfileLogData
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo

class TopProfileTable (timeData: Array<TopProfileLogData>) {
    val command: ECharCommand
    val dimension: Array<TableTitle>
    init {
        // Each row has 18 values in a fixed order: thread, command type, command id and trace id,
        // then thirteen timing and count statistics, then the cube name. An empty input gives no
        // rows.
        val rows: Array<Array<*>> = Array(timeData.size) {
            val data = timeData[it]
            val profileLogData = data.profileLogData
            val cubeName = data.cubeName
            arrayOf<Any?>(
                profileLogData.threadName, profileLogData.commandType, profileLogData.commandId, profileLogData.traceId,
                profileLogData.begin, profileLogData.waitingMetadataLock, profileLogData.calculating,
                profileLogData.writing, profileLogData.finishing, profileLogData.end, profileLogData.selectCount,
                profileLogData.writeCount, profileLogData.metadataLockTimeSpan,
                profileLogData.dataLockTimeSpan, profileLogData.selectOutputCount, profileLogData.addCount,
                profileLogData.validWriteCount, cubeName
                )
        }
        this.command = ECharCommand(rows)
        this.dimension = arrayOf(
                TableTitle(Res.thread, "Thread", Res.threadDescription),
                TableTitle(Res.commandType, "CommandType", Res.commandTypeDescription),
                TableTitle(Res.commandId, "CommandId", Res.commandIdDescription),
                TableTitle(Res.traceId, "TraceId", Res.traceIdDescription),
            ) + allCommandStatisticsTypeInfo.map { TableTitle(it.caption, it.captionResKey, it.description) }.toTypedArray() + TableTitle(Res.cubeName, "CubeName",
                Res.currentBundle.getString("CubeNameDescription")
            )
    }
}
