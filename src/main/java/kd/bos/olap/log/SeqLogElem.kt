package kd.bos.olap.log

import java.nio.ByteBuffer

import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * One transaction-log record, read back as a CommandLogRecord. A CommandInfo is logged as its JSON.
 */
class SeqLogElem private constructor(val id: Long, val logData: ByteBuffer) {

    constructor(id: Long, traceId: Long?, timeOffset: Long, command: String) :
            this(id, CommandLogRecord.createLogData(traceId, timeOffset, command.byteInputStream()))

    /**
     * The log takes the cache over: it is read once and closed here.
     */
    constructor(id: Long, traceId: Long?, timeOffset: Long, command: BigStreamCache) :
            this(id, command.use { CommandLogRecord.createLogData(traceId, timeOffset, it.openStream()) })

    constructor(id: Long, traceId: Long?, timeOffset: Long, command: CommandInfo) :
            this(id, CommandLogRecord.createLogData(traceId, timeOffset, JsonHelper.mapper.writeValueAsBytes(command).inputStream()))
}
