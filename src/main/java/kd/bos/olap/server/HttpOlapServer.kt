/*
 * Builds and wires up an OLAP server inside a servlet web application. The constructor reads
 * servlet init parameters into a config collection, prepares the database, conf and replication
 * settings, and starts the underlying OlapServer. It then registers log, profile, rollback,
 * session, trace and externally loaded plugins, plus function executors for reading and setting
 * config items, on the server's shared plugin context. The companion holds one settable current
 * instance that callers read after it is assigned. The temp folder is resolved lazily on first
 * read. close() cancels sessions and waits for them, then stops scheduled jobs, the server and the
 * logback context.
 */
package kd.bos.olap.server

import ch.qos.logback.classic.LoggerContext

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import javax.servlet.ServletContext

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.log.ConcatMeFunctionExecutor
import kd.bos.olap.log.OlapBackupLogger
import kd.bos.olap.log.OlapProfileLogPlugin
import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olap.log.OlapTransactionLogPlugin
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.performanceStatistics.OlapSessionContainer
import kd.bos.olap.schedule.CrontabJobContainer
import kd.bos.olap.schedule.RefreshContextPlugin
import kd.bos.olap.server.executor.CloseCommandExecutor
import kd.bos.olap.server.executor.JettyPerformanceExecutor
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import kotlin.text.Charsets

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpOlapServer(val context: ServletContext)
{
    companion object
    {
        val logger: Logger = LoggerFactory.getLogger(HttpOlapServer::class.java)
        
        private val backupLogger = OlapBackupLogger(null)
        
        private var _current: HttpOlapServer? = null
        // Reading this before anything assigns it throws NullPointerException from the !! on
        // _current.
        var current: HttpOlapServer
            get(){
                return _current!!
            }
            set(value){
                _current = value
            }
        
        // Starts from the default items of a fresh collection and overwrites each one whose key
        // has a matching servlet init parameter. Keys with no init parameter keep their defaults,
        // and init parameters with no matching key are ignored. When minRetainFiles or retainDays
        // is supplied, its value is also written to the backup log.
        private fun initParameters(context: ServletContext): WebOlapConfigItemCollection
        {
            val configItems = WebOlapConfigItemCollection()
            for(e in configItems.items)
            {
                val keyName = e.key
                val olapConfigItem = e.value
                
                val newValue = context.getInitParameter(keyName)
                if(newValue != null){
                    if(keyName == "minRetainFiles" || keyName == "retainDays"){
                        backupLogger.info("$keyName is: $newValue")
                    }
                    olapConfigItem.update(newValue)
                }
            }
            return configItems
        }
    }
    
    val configItems: WebOlapConfigItemCollection
    val databasePath: String
    val rootPath: String
    val olapServer: OlapServer
    val isTransactionLogEnabled: Boolean
    val olapTrace: OlapTrace
    val transactionLog: OlapTransactionLogPlugin
    val olapProfile: OlapProfileLogPlugin
    val rollbackLog: OlapRollbackLogPlugin
    val sessionContainer: OlapSessionContainer
    val securityManager: OlapSecurityManager
    val authSecurityManager: OlapAuthSecurityManager
    private val confPath: String
    val crontabJob: CrontabJobContainer
    /**
     * Starts at 0; being an AtomicLong, it lets concurrent callers draw distinct values.
     */
    val nextCommandId = AtomicLong()

    val jettyMonitor:JettyPerformanceMonitor
    
    /**
     * Order matters here. rootPath and databasePath must be set before confPath and the
     * replication context use them, and the server must be started before its plugin context can
     * take executors and plugins.
     */
    init
    {
        configItems = initParameters(context)
        
        handledException()
        
        rootPath = configItems.rootPathConfigItem.value
        databasePath = initDatabasePath()
        confPath = Paths.get(rootPath, "conf").toString()

        securityManager = OlapSecurityManager(Paths.get(confPath, "shiro.ini").toString())
        authSecurityManager = OlapAuthSecurityManager()
        val replicationContext = initReplicationContext()
        
        val server = createServer(replicationContext)
        // The server has already been started inside createServer when its cache folder is
        // cleaned.
        server.cleanDSCacheFolder()
        olapServer = server

        isTransactionLogEnabled = getTransactionLogEnabled(context)
        // The cast throws ClassCastException if the server's plugin context is of another type.
        val pluginContext = olapServer.plugins.getContext() as OlapWorkspacePluginContext
        pluginContext.registerFunctionExecutor(ConcatMeFunctionExecutor(olapServer))
        pluginContext.registerFunctionExecutor(JettyPerformanceExecutor())
        transactionLog = OlapTransactionLogPlugin(databasePath, olapServer.backupPath, pluginContext, olapServer)
        olapProfile = OlapProfileLogPlugin(rootPath, pluginContext, configItems)
        rollbackLog = OlapRollbackLogPlugin(databasePath, pluginContext)
        sessionContainer = OlapSessionContainer(pluginContext)
        olapServer.plugins.add(transactionLog)
        olapServer.plugins.add(olapProfile)
        olapServer.plugins.add(rollbackLog)
        olapServer.plugins.add(RefreshContextPlugin(pluginContext, configItems))
        olapServer.plugins.add(sessionContainer)
        olapTrace = OlapTrace(pluginContext)
        olapServer.plugins.add(olapTrace)
        
        // Plugins named in the plugins config item are added after all the built-in ones.
        val pluginLoader = PluginLoader()
        val olapPlugins = pluginLoader.getPlugins(configItems.plugins, pluginContext, context)
        for(item in olapPlugins)
        {
            olapServer.plugins.add(item)
        }
        
        (olapServer.plugins.getContext() as OlapWorkspacePluginContext)
            .registerFunctionExecutor(WebOlapConfigItemCollection.GetConfigItemsFunctionExecutor(configItems.items))
        (olapServer.plugins.getContext() as OlapWorkspacePluginContext)
            .registerFunctionExecutor(WebOlapConfigItemCollection.SetConfigItemFunctionExecutor(configItems.items))
        // The job container receives this server while it is still being constructed, together
        // with the conf folder.
        crontabJob = CrontabJobContainer.create(this, confPath)
        jettyMonitor = JettyPerformanceMonitor(olapServer.healthReports)
    }
    
    private var _tempFolderPath: String? = null
    /**
     * Resolved once, on first read. The unsynchronized check returns the cached path, and the
     * recheck inside the lock means only one thread creates or clears the folder.
     */
    val tempFolderPath: String
        get()
        {
            if(!_tempFolderPath.isNullOrBlank())
            {
                return _tempFolderPath!!
            }
            
            synchronized(this)
            {
                if(_tempFolderPath.isNullOrBlank())
                {
                    _tempFolderPath = getTempFolderAbsolutePath()
                }
                return _tempFolderPath!!
            }
        }
    
    val isClosing: Boolean
        get() = _isClosing
    
    /**
     * Set at the start of close() and never reset.
     */
    private var _isClosing: Boolean = false
    val isClosed: Boolean
        get() = _isClosed
    
    /**
     * Persists the interval as the value named interval in conf/web.xml; the in-memory config
     * items are not changed here.
     */
    fun refreshAutoBackupSchedule(interval: Int)
    {
        XmlTool.addOrUpdateValue(Paths.get(confPath, "web.xml").toString(), "interval", interval.toString())
    }
    
    private fun createServer(replicationContext: ReplicationContext): OlapServer
    {
        val server = OlapServer(databasePath, true, getGcTime(this.context), replicationContext)
        server.start()
        return server
    }
    
    /**
     * Only when autoMasterNode is on, the OlapPaths properties for replication.xml and
     * ruleList.json are read when those files are missing from conf. The context is built from the
     * web port, the root path and the proxy-token supplier, and is then fed version and config
     * bytes by updateSensitiveConfigMd5.
     */
    private fun initReplicationContext(): ReplicationContext
    {
        val autoMasterNode = this.configItems.autoMasterNodeConfigItem.value
        if (autoMasterNode)
        {
            // 配置文件不存在时通过 OlapPaths 生成
            val confFile = Paths.get(confPath, "replication.xml").toFile()
            if (!confFile.exists())
            {
                OlapPaths.current.replicationXmlFile
            }
            val ruleFile = Paths.get(confPath, "ruleList.json").toFile()
            if (!ruleFile.exists())
            {
                OlapPaths.current.ruleListFile
            }
        }
        
        val replicationContext = ReplicationContext(this.getWebPort(this.context), this.rootPath, securityManager::getProxyToken, autoMasterNode)

        updateSensitiveConfigMd5(this.context, replicationContext)

        return replicationContext
    }
    
    /**
     * mkdir creates only the last path element. The dynamic-calculation flags are printed to
     * standard output alongside the path.
     */
    private fun initDatabasePath(): String
    {
        val dbPathFile = Paths.get(configItems.dataBasePath).toFile()
        if (!dbPathFile.exists())
        {
            dbPathFile.mkdir()
        }
        
        println("Database path  : " + dbPathFile.path)
        if (dynamicCalcEnabled)
        {
            println("The service enabled dynamic computing")
        }
        else
        {
            println("The service disabled dynamic computing")
        }
        if (dynamicCalcAndStored)
        {
            println("The service enabled dynamicCalcAndStored computing")
        }
        else
        {
            println("The service disabled dynamicCalcAndStored computing")
        }
        return dbPathFile.path
    }
    
    /**
     * A blank config value falls back to a tempdb folder beside the database folder, so
     * /data/olap/db gives /data/olap/tempdb. The config item is updated with that path so later
     * reads see it. An existing folder is passed to FileTool.deleteDir; otherwise the folder is
     * created with its parents.
     */
    private fun getTempFolderAbsolutePath(): String
    {
        val v = configItems.tempFolderPathConfigItem.value
        
        val tempFolder: File = if (v.isBlank())
        {
            val parent = Paths.toFile(this.databasePath).parent
            val newValue = Paths.get(parent, "tempdb").toAbsolutePath().toString()
            configItems.tempFolderPathConfigItem.update(newValue)
            Paths.toFile(newValue)
        }
        else
        {
            Paths.toFile(v)
        }
        if (tempFolder.exists())
        {
            FileTool.deleteDir(tempFolder, false)
        }
        else
        {
            tempFolder.mkdirs()
        }
        return tempFolder.absolutePath
    }
    
    /**
     * A missing parameter gives -1, and an unparsable one such as "abc" logs a warning and also
     * gives -1. "5000" gives 5000.
     */
    private fun getGcTime(context: ServletContext): Long
    {
        val time = context.getInitParameter("gcTime")
        var result = -1L
        if (time == null)
        {
            return result
        }
        try
        {
            result = java.lang.Long.parseLong(time)
        }
        catch (ex: Exception)
        {
            backupLogger.warn("the gcTime is set error value in web.xml, set it to default: -1")
        }
        return result
    }
    
    /**
     * A missing or unparsable port gives 0, while "8080" gives 8080.
     */
    private fun getWebPort(context: ServletContext): Int
    {
        val webPort = context.getInitParameter("port")
        var result = 0
        if (webPort == null)
        {
            return result
        }
        try
        {
            result = Integer.parseInt(webPort)
        }
        catch (ex: Exception)
        {
            backupLogger.warn("the port is set error value in web.xml, set it to default: 0")
        }
        return result
    }
    
    /**
     * Feeds bytes in a fixed order: the major version byte, the minor version byte, the
     * dynamicCalc text if that parameter is set, and then the web port as UTF-8 text. A missing
     * current version throws the runtime exception built by Res.
     */
    private fun updateSensitiveConfigMd5(context: ServletContext, replicationContext: ReplicationContext)
    {
        val currentVersion = Version.currentVersion
                ?: throw Res.getRuntimeException(Res.olapRequestHandleException_2)
        
        
        // toByte keeps only the low 8 bits, so a major version of 300 would be fed as 44.
        replicationContext.update(currentVersion.majorVersion.toShort().toByte())
        replicationContext.update(currentVersion.minorVersion.toByte())
        
        if (context.getInitParameter("dynamicCalc") != null)
        {
            val isDynamicCalc = context.getInitParameter("dynamicCalc").toString()
            val bytes = isDynamicCalc.toByteArray(Charsets.UTF_8)
            replicationContext.update(bytes)
        }
        // This is the port passed at construction, so 8080 is fed as the UTF-8 bytes of "8080".
        val bytes = replicationContext.getWebPort().toString().toByteArray(Charsets.UTF_8)
        replicationContext.update(bytes)
        
    }
    
    /**
     * Only the exact string "true" enables the log, so "TRUE" or a missing parameter yields false.
     */
    private fun getTransactionLogEnabled(context: ServletContext): Boolean
    {
        val transactionLogEnabled = context.getInitParameter("TransactionLogEnabled")
        logger.info("TransactionLogEnabled: " + transactionLogEnabled)
        return "true" == transactionLogEnabled
    }
    
    /**
     * Subscribes a handler that logs every reported unhandled exception with its message and stack
     * trace.
     */
    private fun handledException()
    {
        UnhandledExceptionEventArgs.getUnhandledException()
            .plusAssign { _: Any, e: UnhandledExceptionEventArgs ->
                logger.error(e.getExceptionObject().message, e.getExceptionObject())
            }
    }
    
    private var _isClosed: Boolean = false
    /**
     * Any call after a completed close returns at once. Otherwise, all sessions are cancelled and
     * polled every 10 ms until none is running anything but a CloseCommandExecutor. The session
     * carrying the close command therefore does not block the wait. Jobs and the server are
     * stopped next, and logback is stopped last so the earlier steps can still log.
     */
    fun close()
    {
        if (_isClosed)
        {
            return
        }
        _isClosing = true
        sessionContainer.cancelAll()

        // 等待除关闭命令外的其他会话全部结束
        var sessions = sessionContainer.currentSessions
        while (sessions.isNotEmpty())
        {
            // The loop ends when every remaining session is running a CloseCommandExecutor.
            if (!sessions.any { s -> s.currentCommand !is CloseCommandExecutor })
            {
                break
            }
            Thread.sleep(10)
            sessions = sessionContainer.currentSessions
        }
        crontabJob.close()
        olapServer.close()
        
        // The safe cast yields null when SLF4J is not bound to logback, and the stop is then
        // skipped.
        val context = LoggerFactory.getILoggerFactory() as? LoggerContext
        context?.stop()

        _isClosed = true

    }
    
    
}
