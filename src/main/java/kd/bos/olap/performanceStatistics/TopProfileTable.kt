package kd.bos.olap.performanceStatistics

import kd.bos.olap.log.TopProfileLogData
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems.allCommandStatisticsTypeInfo

class TopProfileTable (timeData: Array<TopProfileLogData>) {
    val command: ECharCommand
    val dimension: Array<TableTitle>
    init {
        // One row per entry; values are matched to titles by position, so their order must follow
        // the dimension titles built below, with cube name last.
        val os: Array<Array<*>> = Array(timeData.size) {
            val data = timeData[it]
            val profileIndex = data.profileLogData
            val cubeName = data.cubeName
            arrayOf<Any?>(
                profileIndex.threadName, profileIndex.commandType, profileIndex.commandId, profileIndex.traceId,
                profileIndex.begin, profileIndex.waitingMetadataLock, profileIndex.calculating,
                profileIndex.writing, profileIndex.finishing, profileIndex.end, profileIndex.selectCount,
                profileIndex.writeCount, profileIndex.metadataLockTimeSpan,
                profileIndex.dataLockTimeSpan, profileIndex.selectOutputCount, profileIndex.addCount,
                profileIndex.validWriteCount, cubeName
                )
        }
        this.command = ECharCommand(os)
        // Four fixed identity columns, then one title per statistics type, then cube name; the row
        // arrays above follow this order.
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
