/*
 * Runs a cube write command streamed in the request body. The constructor parses the first line as
 * a JSON SaveCommandInfo and leaves the reader positioned on the remaining lines, which
 * executeCore hands to server.write. When transaction logging is on, the body is first copied into
 * a BigStreamCache. After a successful write outside a sandbox, that cache is passed to the
 * transaction log, and close() releases it only if it was not passed on.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * 本类用于执行各种修改Cube数据的命令
 */
class WriteCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    /**
     * Non-null only when transaction logging is enabled and the cache has not yet been passed to
     * the log.
     */
    private var streamCache: BigStreamCache? = null
    /**
     * Positioned just after the command line, so server.write reads only the data lines.
     */
    private val br: BufferedReader

    private val _cmd: SaveCommandInfo
    private var _cmdStr: String? = null

    init {
        val sourceInputStream = olapAgency.request.inputStream
        var inStream: InputStream? = null
        try {
            // When logging is on, reading goes through the cache's copy, since copying consumes
            // the source stream.
            inStream = if (currentServer.isTransactionLogEnabled) {
                streamCache = BigStreamCache()
                streamCache!!.copy(sourceInputStream)
            } else {
                sourceInputStream
            }
            // Must run after the copy, because it reads the cache's in-memory buffer.
            trySaveCmdStr()
            br = inStream.bufferedReader()
            val line = br.readLine()
            _cmd = JsonHelper.mapper.readValue(line, SaveCommandInfo::class.java)
        } catch (ex: Throwable) {
            inStream?.close()
            streamCache?.close()
            throw ex
        }
    }

    private fun trySaveCmdStr() {
        if (olapTrace.isEnabled(cubeName) && streamCache != null) {
            val bf = streamCache!!.tryGetInMemoryByteBuffer()
            // Text is kept only for in-memory bodies under 4096 bytes. Otherwise commandStr falls
            // back to command.toString().
            if (bf != null && bf.limit() < 4096) {
                val stream = ByteArrayInputStream(bf.array(), 0, bf.limit())
                _cmdStr = InputStreamReader(stream, Charsets.UTF_8).readText()
            }
        }
    }

    override val commandStr: String get() {
        return _cmdStr ?: command.toString()
    }

    override val action: String get() {
        return "cube:write"
    }

    override val command: CommandInfo get() = _cmd

    override val cmdName: String get() {
        return "HttpWriteCommandExecutor"
    }

    override val isSupportedCancel get() = true

    override val isSupportSandbox get() = true

    override val isSupportProfile get() = true

    override val transactionType: Int get() {
        return TransactionTypes.WriteTransaction.code
    }

    override fun executeCore(): String {
        server.write(_cmd, br, session)
        // Sandbox writes are not written to the transaction log.
        if (currentServer.isTransactionLogEnabled && streamCache != null && !isAssociatedWithSandbox) {
            val transactionVersion = olapAgency.session.transactionHandler.currentTransaction.version
            currentServer.transactionLog.write(cubeName, transactionVersion, traceId, streamCache!!)
            // Clearing the field keeps close() from closing a cache that now belongs to the log.
            streamCache = null
        }
        return "true"
    }

    override fun close() {
        streamCache?.close()
        super.close()
    }
}
