/*
 * Streams one cube's CommandLogRecord entries from sequence-log files by passing the name
 * strategy, root path and optional archive directory to AbstractSeqLogger.readDirectoryFlow. One
 * overload selects records by a single command id and the other by an array of ids.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy

import kotlinx.coroutines.flow.Flow

class TransactionLogReader(
    override val cubeName: String,
    private val strategy: SeqLogNameStrategy,
    private val rootPath: String,
    private val archiveDir: String?
) :
    ITransactionLogReader {
    override suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecord> {
        // Each call builds a new CommandLogRecord reader through createReader.
        return AbstractSeqLogger.readDirectoryFlow(
            strategy,
            rootPath,
            archiveDir,
            commandId = commandId,
            reader = AbstractSeqLogger.createReader(CommandLogRecord::class.java)
        )
    }

    override suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecord> {
        return AbstractSeqLogger.readDirectoryFlow(
            strategy,
            rootPath,
            archiveDir,
            ids,
            AbstractSeqLogger.createReader(CommandLogRecord::class.java)
        )
    }
}
