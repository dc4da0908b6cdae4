package kd.bos.olap.log

import kotlinx.coroutines.flow.Flow

/**
 * Reads one cube's transaction log, either through its loaded plugin or from the files.
 */
interface ITransactionLogReader {
    val cubeName: String

    suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecordEntity>

    suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecordEntity>
}
