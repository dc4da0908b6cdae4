/*
 * Reads a sequence-log directory under rootPath as coroutine flows, using strategy to locate the
 * files. Profile records are selected by a start and end time, and command records by commandId;
 * the remaining filter slots are passed as null. cubeName is only exposed through IProfileReader
 * and is not passed to either read.
 */
package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy

import kotlinx.coroutines.flow.Flow

class TopProfileReader(
    override val cubeName: String,
    private val strategy: SeqLogNameStrategy,
    private val rootPath: String
) : IProfileReader {
    override suspend fun readProfileFlow(startTime: LocalDateTime, endTime: LocalDateTime): Flow<ProfileLogData> {
        return AbstractSeqLogger.readDirectoryFlow(
            strategy, rootPath,
            null, startTime, endTime, null, null,
            AbstractSeqLogger.createReader(ProfileLogData::class.java)
        )
    }

    override suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData> {
        return AbstractSeqLogger.readDirectoryFlow(
            strategy, rootPath,
            null, null, null, commandId, null,
            AbstractSeqLogger.createReader(ProfileCmdData::class.java)
        )
    }

}
