package kd.bos.olap.log

import java.time.LocalDateTime

import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reads one cube's profile log, either through its loaded plugin or from the files.
 */
interface IProfileReader {
    val cubeName: String

    suspend fun readProfileFlow(startTime: LocalDateTime, endTime: LocalDateTime): Flow<ProfileLogData>

    suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData>

    /**
     * Visits the command records in id order and stops at the first one block accepts.
     */
    suspend fun readCommandLines(block: (ProfileCmdData) -> Boolean) {
        readCommandFlow(0L).firstOrNull(block)
    }
}
