/*
 * Runs one client OLAP command through a fixed pipeline. execute pushes context objects and runs
 * the checks in executeBefore. It then wraps executeCore in transactionDeal, writes profile and
 * trace logs, pops the contexts in reverse order and finally calls close. Subclasses supply
 * executeCore, commandStr and action, and tune the pipeline through open flags for sandbox,
 * cancel, timeout, profiling and required transaction level. The session's sandbox identity is
 * settled during construction and then decides permission checks, whether transactions are used,
 * and log prefixes. Failures are logged and traced, then rethrown.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException

import kd.bos.olap.logTrace.CommandLog
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.OlapStatusContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.olapServer2.transactions.TransactionTypes

import org.slf4j.LoggerFactory

/**
 * 命令执行器抽象基类
 */
abstract class AbstractCommandExecutor(
        val currentServer: HttpOlapServer,
        protected val olapAgency: OlapAgency
) : IOlapExecutor<String> {

    //region 初始化、数据成员

    init {
        // This block runs before the property initialization below, so the session's sandbox
        // identity is fixed before anything else reads it.
        updateSandBoxIdentity(olapAgency)
    }

    protected val server: OlapServer

    protected val olapTrace: OlapTrace

    val commandId: Long

    val cubeName: String

    private val startDate: Date

    val commandStatistics: ICommandStatistics

    private var _cancelToken: ICancellable? = null

    /**
     * command信息
     */
    protected open val command: CommandInfo?

    private var _session: OlapSession? = null


    /**
     * 
     * @param olapAgency 操作代理，涉及客户端&命令的所有信息。
     */
    init {
        currentServer.let {
            server = it.olapServer
            olapTrace = it.olapTrace
            // Each executor takes the next value of the server's shared counter, so command ids
            // grow with each executor created on that server.
            commandId = it.nextCommandId.incrementAndGet()
            command = olapAgency.commandInfo
            cubeName = olapAgency.cubeName
            // The clock starts at construction, so executeTime also counts any delay before
            // execute is called.
            startDate = Date()
            commandStatistics = StandardCommandStatistics.createCommandStatistics()
        }
    }

    /**
     * 确定会话的沙盘标识
     */
    private fun updateSandBoxIdentity(olapAgency: OlapAgency) {
        // 会话已有沙盘标识时不再处理
        val sandBoxIdentity = olapAgency.session.sandBoxIdentity
        // The sources are tried in priority order: an existing identity, then the name of a
        // sandbox-create metadata command, then the request property.
        if (sandBoxIdentity != null && sandBoxIdentity.isNotEmpty()) {
            return
        }
        // 来自命令
        val cmd = olapAgency.commandInfo
        if (cmd is MetadataCommandInfo && cmd.metadataType == MetadataTypes.Sandbox && cmd.action == CommandTypes.create) {
            // 有客户端主动创建的。
            olapAgency.session.sandBoxIdentity = cmd.name
            return
        }
        // 最后，客户端传入的
        val identity = olapAgency.request.getProperty("sandBoxIdentity")
        // An empty request property leaves the identity null, so the command is treated as not
        // tied to a sandbox.
        if (identity.isNotEmpty()) {
            olapAgency.session.sandBoxIdentity = identity
        }
    }

    //endregion

    //region util

    /**
     * 执行时间
     */
    val executeTime: Long get() = Date().time - startDate.time

    /**
     * For example, 1500 ms of execution gives 1.5 seconds.
     */
    private val executeSecondsTime: Float get() = executeTime / 1000f

    /**
     * For example, a command named Foo on cube sales in sandbox sb1 gives "Foo#sales[sb1]", or
     * "Foo#sales" without a sandbox.
     */
    private val logPrefix: String get() = if (isAssociatedWithSandbox) "$cmdName#$cubeName[$sandBoxIdentity]" else "$cmdName#$cubeName"

    /**
     * 沙盘标识，一般的命令是没有值的。
     */
    private val sandBoxIdentity: String? get() = olapAgency.session.sandBoxIdentity

    /**
     * Defaults to the executor's simple class name, so log prefixes name the concrete subclass.
     */
    protected open val cmdName: String? get() = javaClass.simpleName

    /**
     * traceId，方便各个命令通用使用
     */
    protected val traceId: Long?
        get() = OlapContext.tryGetContext(CommandExtendContext::class.java)?.extProperties?.run {
            // A non-empty "traceId" extension property is parsed as a Long. Otherwise the id comes
            // from "traceInfo". Missing context, empty properties, or a value that does not parse
            // all give null.
            if (isNullOrEmpty()) null
            else if (get("traceId").isNullOrEmpty()) {
                get("traceInfo")?.run {
                    // For example, traceInfo "12345,abc" yields 12345, while a traceInfo with no
                    // comma yields null.
                    val end = indexOfFirst { it == ',' }
                    if (end == -1)
                        null
                    else {
                        // traceInfo以逗号分割，取左边部分作为traceid
                        substring(0, end).toLongOrNull()
                    }
                }
            }
            else get("traceId")?.toLongOrNull()
        }
    //endregion

    //region Cube事物命令属性

    /**
     * 是否支持在沙盘内执行。
     */
    protected open val isSupportSandbox = false

    protected val isAssociatedWithSandbox: Boolean get() = sandBoxIdentity != null

    /**
     * 是否支持超时取消
     */
    protected open val isSupportedTimeout = false

    /**
     * 是否支持取消
     */
    protected open val isSupportedCancel = false

    /**
     * Stays null unless initContext creates a token, which happens only on a master server for
     * commands supporting timeout or cancel.
     */
    val cancelToken: ICancellable? get() = _cancelToken

    /**
     * 执行命令过程需要写日志
     */
    protected open val isSupportProfile = false

    /**
     * 命令要求的事务级别
     */
    protected open val transactionType: Int get() = TransactionTypes.NoneTransaction.code

    //endregion

    //region protected method

    protected val session: OlapSession
        get() = _session ?: kotlin.run {
            // The session is built once and cached. Outside a sandbox, it throws unless the
            // current transaction type matches transactionType. It is therefore usable inside
            // executeCore, after transactionDeal has begun the transaction.
            val transaction = olapAgency.session.transactionHandler.tryGetCurrentTransaction()
            if (sandBoxIdentity == null && !TransactionTypes.match(transactionType, transaction?.type))
                throw RuntimeException("Executing this command needs to be at least in transaction ${TransactionTypes.lowerLevel(transactionType).name}, and is currently in transaction ${transaction?.type}")
            OlapSession(cubeName, sandBoxIdentity, transaction).also { _session = it }
        }

    /**
     * Checks free space, records Jetty performance and checks permission. Only after all of these
     * pass is the executor registered as the session's current command.
     */
    protected fun executeBefore() {
        val server = currentServer.olapServer
        server.checkExecuteByFreeSpace()
        currentServer.jettyMonitor.monitorJettyPerformance()
        assertAction()
        olapAgency.session.currentCommand = this
    }

    protected open fun assertAction() {
        // In a sandbox the command must opt in through isSupportSandbox, and permission is then
        // checked as "cube:query" instead of its own action.
        val r = if (isAssociatedWithSandbox) {
            if (!isSupportSandbox) {
                // 当前命令不支持沙盘
                throw RuntimeException(Res.stringFormat(Res.httpCommandExecutorException_10, action))
            }
            "cube:query"
        } else
            action
        olapAgency.session.assertAction(r)
    }

    override fun execute(): String {
        try {
            try {
                initContext().run {
                    // Contexts are pushed in list order; the finally block pops them in exactly
                    // the reverse order so the context stack stays balanced.
                    for (c in this) {
                        OlapContext.push(c)
                    }
                    try {
                        executeBefore()
                        val r = transactionDeal(::executeCore)
                        executeAfter()
                        return r
                    } finally {
                        //扫尾工作，，按push反序挨个pop
                        for (i in indices.reversed()) {
                            OlapContext.pop(get(i))
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure in executeBefore, executeCore, a commit or executeAfter is logged and
                // traced, then rethrown unchanged. close still runs in the outer finally.
                executeException(e)
                throw e
            }
        } finally {
            close()
        }
    }

    protected open fun initContext(): MutableList<Any> {
        return ArrayList<Any>().also {
            it.add(commandStatistics)
            // Non-master servers get a status context and no cancel token. On a master, timeout
            // support takes precedence and adds both the token and its timeout wrapper.
            if (!server.isMaster) {
                it.add(OlapStatusContext(false))
            } else if (isSupportedTimeout) {
                createCancellable().also { tk ->
                    _cancelToken = tk
                    it.add(tk)
                    it.add(CancellableToken.run { tk.withTimeout() })
                }
            } else if (isSupportedCancel) {
                createCancellable().also { tk ->
                    _cancelToken = tk
                    it.add(tk)
                }
            }
            // The temp folder path is resolved on each access rather than captured once.
            it.add(object : ITempFolder {
                override val tempFolder: File
                    get() = Paths.toFile(currentServer.tempFolderPath)
            })
        }
    }

    protected abstract fun executeCore(): String

    protected fun executeAfter() {
        writeProfileLog()
        putTraceLog(null)
        if (log.isInfoEnabled) {
            // For example, a sandbox command always logs "Foo#sales#42" using commandId 42.
            // Otherwise a positive transaction version is logged in its place.
            val transaction = if (isAssociatedWithSandbox) null else olapAgency.session.transactionHandler.tryGetCurrentTransaction()
            val version = transaction?.version ?: -1L
            log.info(if (version > 0) "$logPrefix#$version" else "$logPrefix#$commandId")
        }
    }

    private fun <R> transactionDeal(exeCommand: () -> R): R {
        // 仅命令需要事务时，才处理事务的开启（或打开）与关闭（或提交）
        if (isAssociatedWithSandbox || TransactionTypes.match(transactionType, TransactionTypes.NoneTransaction)) {
            // Sandbox commands and commands needing no transaction run directly, without begin,
            // commit or rollback.
            return exeCommand()
        } else {
            val transactionHandler = olapAgency.session.transactionHandler
            // 元数据事务开启前，先提交当前事务
            if (transactionType == TransactionTypes.MetadataTransaction.code || transactionType == TransactionTypes.ExtendMetadataTransaction.code) {
                // Any open transaction is committed before a metadata transaction is begun.
                transactionHandler.tryCommit()
            }
            val current = transactionHandler.tryBegin(currentServer, transactionType, cubeName)
            // On a session without auto-commit, a write transaction is left open after the command
            // so the client can commit it later. Read-only and metadata transactions are always
            // committed here.
            if (!olapAgency.session.autoCommit && current.type != TransactionTypes.ReadOnlyTransaction
                    && current.type != TransactionTypes.MetadataTransaction && current.type != TransactionTypes.ExtendMetadataTransaction) {
                return exeCommand()
            }
            try {
                val r = exeCommand()
                transactionHandler.commit()
                return r
            } catch (e: Throwable) {
                try {
                    transactionHandler.rollback()
                } catch (e2: Throwable) {
                    // If rollback also fails, the rollback error is thrown with the original error
                    // attached as suppressed.
                    e2.addSuppressed(e)
                    throw e2
                }
                throw e
            }
        }
    }

    protected open fun createCancellable(): ICancellable = CancellableToken.createCancellable()

    private fun writeProfileLog() {
        // The end state is always reported. The profile is written only when isSupportProfile is
        // set, and it is marked slow when seconds exceed slowQueryTime. The executor itself is
        // recorded when command is null.
        commandStatistics.reportState(StandardCommandStatistics.end, System.nanoTime() - commandStatistics.beginNanoTime)
        if (isSupportProfile) {
            val r = executeSecondsTime
            val slow = r > currentServer.olapProfile.slowQueryTime
            val cmd = command ?: this
            currentServer.olapProfile.write(cubeName, action, cmd, commandStatistics, slow, traceId)
        }
    }

    /**
     * 异常日志记录
     */
    private fun executeException(ex: Throwable) {
        putTraceLog(ex)
        log.error("$logPrefix#$commandId#$commandStr", ex)
        // Only cancellations write the profile on failure; other exceptions skip it.
        if (ex is CancellationException) {
            writeProfileLog()
        }
    }

    protected open fun close() {
        olapAgency.session.currentCommand = null
    }

    private fun putTraceLog(ex: Throwable?) {
        if (cubeName.isNotEmpty() && olapTrace.isEnabled(cubeName)) {
            val r = executeSecondsTime
            // A successful run records rtnValue ("true") in the trace, not the actual result of
            // executeCore.
            val exStr = if (ex == null) rtnValue else getExceptionString(ex)
            // A new formatter is created per call, so no formatter instance is shared between
            // threads.
            val theTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate)
            val log = CommandLog(cubeName, theTime, r, exStr).also { it.commandStr = commandStr }
            olapTrace.putLog(log)
        }
    }

    private fun getExceptionString(e: Throwable): String =
            JsonHelper.mapper.writeValueAsString(ExceptionInfo(e))

    //endregion

    /**
     * 与此执行器关联的命令字符串
     */
    abstract val commandStr: String

    /**
     * 关联此命令的操作名称，用于权限校验。
     */
    abstract val action: String


    /**
     * A single logger named "ServerLog" is shared by all executors.
     */
    companion object {
        /**
         * 命令执行后返回的结果，简单命令将结果设置为一个字符串变量，返回此变量即可。
         */
        const val rtnValue = "true"

        private val log = LoggerFactory.getLogger("ServerLog")
    }
}
