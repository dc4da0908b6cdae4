/*
 * Writes the log data of each cube message to a SeqLogger passed in by the caller, keyed by the
 * message id. It reads records back as CommandLogRecord flows, either from a starting command id
 * or for a given list of ids. Flushing, closing and old-log cleanup all go through that same
 * logger.
 */
package kd.bos.olap.log

import java.io.Closeable
import java.time.LocalDate

import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.reasons.CloseReasons
import kd.bos.olapServer2.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import kotlinx.coroutines.flow.Flow

class CubeTransactionLogPlugin(
    pluginContext: CubeWorkspacePluginContext,
    private val logger: SeqLogger,
    parent: OlapTransactionLogPlugin
) : CubeMessagePlugin<SeqLogElem>(pluginContext, parent), ITransactionLogReader, Closeable {

    override val cubeName: String = pluginContext.cubeName

    override suspend fun readCommandFlow(commandId: Long): Flow<CommandLogRecord> {
        return logger.read(commandId, AbstractSeqLogger.createReader(CommandLogRecord::class.java))
    }

    /**
     * 读取指定编号列表
     */
    override suspend fun readCommandFlow(ids: Array<Long>): Flow<CommandLogRecord> {
        return logger.read(ids, AbstractSeqLogger.createReader(CommandLogRecord::class.java))
    }

    override val key get() = OlapTransactionLogPlugin.pluginKey


    override fun writeCore(message: SeqLogElem) {
        logger.write(message.id, message.logData)
    }

    override fun flushCore() {
        logger.flush()
    }

    /**
     * The logger is closed first; archiving runs only when the current closing reason is
     * DeleteClosing.
     */
    override fun closeCore() {
        logger.close()
        if (CloseReasons.getCurrentClosingReasons() == CloseReasons.DeleteClosing) {
            logger.archiveLogBeforeDelete()
        }
    }

    fun cleanOldLog(time: LocalDate) {
        AbstractSeqLogger.clearOldLog(logger, time)
    }
}
