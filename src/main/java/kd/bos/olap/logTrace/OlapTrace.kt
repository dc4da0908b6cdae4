package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.websocket.Session

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import kotlin.concurrent.thread

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OlapTrace(pluginContext: OlapWorkspacePluginContext): OlapWorkspaceBasicPlugin<CubeTrace>(pluginContext, false), Closeable {
    override fun getCubePluginKey(): Any = pluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTrace {
        return CubeTrace(context, this)
    }

    companion object {
        val pluginKey: Class<OlapTrace> = OlapTrace::class.java
        private val logger: Logger = LoggerFactory.getLogger(pluginKey)
        private const val Message_Queue_Capacity = 1 shl 10

        // 毒丸
        private val POISONLOG = CommandLog("", "", 0f, "")
    }

    /**
     * Holds at most 1024 pending logs.
     */
    private val _commandLogQueue = LinkedBlockingQueue<CommandLog>(Message_Queue_Capacity)
    private val _sendThread: Thread

    @Volatile
    private var _stopMe = false

    init {
        _sendThread = thread(name = "OlapTrace") {
            this@OlapTrace.send()
        }
    }

    /**
     * Logs offered after close() are dropped.
     */
    fun putLog(log: CommandLog) {
        if (!_stopMe) {
            // When the queue is full, the whole backlog is discarded and replaced by one notice
            // for this log's cube. The caller loses old logs instead of waiting on the sender.
            if (_commandLogQueue.remainingCapacity() > 0) {
                _commandLogQueue.offer(log, 5, TimeUnit.SECONDS)
            } else {
                _commandLogQueue.clear()
                _commandLogQueue.offer(CommandLog(log.cubeName, log.startDate, log.spendTime, Res.olapTrace_1))
            }
        }
    }

    private fun send() {
        // Runs until the poison record, so the logs queued before close() are still sent.
        while (true) {
            try {
                val cmdLog = _commandLogQueue.take()
                // Data-class equality compares cubeName, startDate, spendTime and returnStr, not
                // identity.
                if (cmdLog == POISONLOG) {
                    return
                }
                val lastCubeTrace = getOrCreateCubePlugin(cmdLog.cubeName)
                if (lastCubeTrace != null) {
                    lastCubeTrace.massSendMessage(cmdLog)
                }
            } catch (ex: Exception) {
                // If logging the failure also throws, pending logs are discarded.
                try {
                    logger.error("send error.", ex)
                } catch (ex: Throwable) {
                    _commandLogQueue.clear()
                }
            }
        }
    }

    fun open(cubeName: String, session: Session) {
        // CubeTrace removes an empty trace under this lock, so the session never joins a removed one.
        synchronized(this) {
            val cubeTrace = getOrCreateCubePlugin(cubeName)
            cubeTrace?.addSession(session)
        }
    }

    fun close(cubeName: String, session: Session) {
        getOrCreateCubePlugin(cubeName)?.closeSession(session)
    }

    /**
     * True only while a client traces the cube; the lookup never creates a trace.
     */
    fun isEnabled(cubeName: String): Boolean = tryGetCubePluginWithoutLazyLoad(cubeName) != null

    fun removeCube(cubeName: String): CubeTrace? {
        return removeCubePlugin(cubeName)
    }

    /**
     * Set the flag first so no more logs are queued. The sender drains the queue up to the poison
     * record, so put finds room, and join waits for it to exit.
     */
    override fun close() {
        _stopMe = true
        _commandLogQueue.put(POISONLOG)
        _sendThread.join()
    }
}
